/*
 * Tells the user that an invite was withdrawn, naming the partner from the "Name" extra. Continue
 * returns to the timeline and clears the screens stacked above it.
 */
package com.solnodor.Partner;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solnodor.BaseActivity;
import com.solnodor.R;
import com.solnodor.Timeline.TimelineActivity;
import com.solnodor.UI.TextViewPlus;

public class InviteWithdrawnActivity extends BaseActivity {

    public static final String EXTRA_NAME      = "Name";

    @Override
    public boolean canCheckForInvites(){
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_partner_withdrawn_invite);
        setTitle(R.string.timeline);
        hideMenuButton();

        TextViewPlus message = (TextViewPlus) findViewById(R.id.message);
        // The name is placed between two string resources with single spaces. If the extra is
        // missing, getStringExtra returns null and string concatenation prints "null".
        message.setText(getResources().getString(R.string.pending_2_text_1) + " " + getIntent().getStringExtra(EXTRA_NAME) + " " + getResources().getString(R.string.pending_2_text_2));
    }

    public void onContinue(View view) {
        Intent intent = new Intent(this, TimelineActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP drops any activities above an existing TimelineActivity, so Back
        // does not lead back into the invite screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityWithCustomAnimation(intent);
    }
}
