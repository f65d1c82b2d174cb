/*
 * Entry screen of the photo book flow: it records a screen view under the menu_book string, and
 * its continue button opens SelectChildrenActivity without extras.
 */
package com.solnodor.PhotoBook;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solnodor.BaseActivity;
import com.solnodor.Network.Analytics;
import com.solnodor.R;

public class IntroActivity extends BaseActivity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photobook_intro);
        setTitle(R.string.menu_book);
        hideMenuButton();
        Analytics.trackScreenView(this, R.string.menu_book);
    }
    
    public void onContinue(View v) {
    	Intent nextActivity = new Intent(this, SelectChildrenActivity.class);
    	startActivityWithCustomAnimation(nextActivity);
    }
}
