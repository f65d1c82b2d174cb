/*
 * Static screen shown once an invite is accepted. It hides the menu button, opts out of invite
 * checks, and its Continue handler passes control to the inherited showTimeline.
 */
package com.solnodor.Partner;

import android.os.Bundle;
import android.view.View;

import com.solnodor.BaseActivity;
import com.solnodor.R;

public class InviteAcceptedActivity extends BaseActivity {

    @Override
    public boolean canCheckForInvites(){
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_partner_accepted_invite);
        setTitle(R.string.timeline);
        hideMenuButton();
    }

    public void onContinue(View view) {
        this.showTimeline();
    }
}
