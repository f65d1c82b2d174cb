/*
 * Final screen of the invite flow. If it was started with EXTRA_INTRO set to true, Submit
 * continues the intro at its done step. Otherwise it opens the timeline with flags meant to clear
 * the screens behind it. It also opts out of invite checks.
 */
package com.solnodor.Partner;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solnodor.Auth.IntroActivity;
import com.solnodor.BaseActivity;
import com.solnodor.R;
import com.solnodor.Timeline.TimelineActivity;

public class PartnerInviteConfirmActivity extends BaseActivity {

    public final static String EXTRA_STATUS = "Status";

    /**
     * PartnerInviteActivity always sends STATUS_OK under EXTRA_STATUS when it opens this screen.
     */
    public final static int STATUS_OK      = 0;
    public final static int STATUS_FAIL    = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_partner_invite_confirm);

        setTitle(R.string.menu_partner);
        hideMenuButton();
    }

    public void onSubmit(View view) {
        // EXTRA_INTRO defaults to false, so a screen started without the extra always goes to the
        // timeline.
        if(this.getIntent().getBooleanExtra(PartnerInviteActivity.EXTRA_INTRO,false) == true) {
            Intent i = new Intent(this, IntroActivity.class);
            i.putExtra(IntroActivity.EXTRA_TYPE, IntroActivity.TYPE_DONE);
            startActivityWithCustomAnimation(i);
        } else {
            Intent intent = new Intent(this, TimelineActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivityWithCustomAnimation(intent);
        }
    }

    @Override
    public boolean canCheckForInvites(){
        return false;
    }
}
