/*
 * Final screen of the partner uninvite flow, which shows the removed partner's name passed in
 * EXTRA_PARTNER_NAME. The continue button, the header's left button and the back key all call
 * showTimeline instead of returning to the previous screen.
 */
package com.solnodor.Partner;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solnodor.BaseActivity;
import com.solnodor.R;

public class PartnerUninviteSuccessActivity extends BaseActivity {

	/**
	 * Key under which PartnerUninvite2Activity passes the partner name; when the extra is absent,
	 * the message keeps the text from the layout.
	 */
	public static final String EXTRA_PARTNER_NAME = "EXTRA_PARTNER_NAME";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_partner_uninvite_success);
        setTitle(R.string.menu_partner);
        setLeftButtonTitle(HEADER_ICON_BUTTON);
        Intent intent = getIntent();
        String partnerName = intent.getStringExtra(EXTRA_PARTNER_NAME);
        if (partnerName != null) {
        	TextView messageLabel = (TextView)findViewById(R.id.message);
        	messageLabel.setText(getString(R.string.uninvite_3_text, partnerName));
        }
    }
	
	public void onContinue(View v) {
		showTimeline();
	}
	
	@Override
	public void onLeftButtonClick(View v) {
		showTimeline();
	}

	@Override
	public void onBackPressed() {
		// User tries to go back!!!
		showTimeline();
	}

	@Override
	public boolean canCheckForInvites() {
		return false;
	}
}
