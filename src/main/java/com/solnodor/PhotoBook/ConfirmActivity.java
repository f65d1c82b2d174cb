/*
 * Closing page of the photo book order: it sets the header's left button to HEADER_NO_BUTTON, and
 * both submit and the back key lead to the timeline.
 */
package com.solnodor.PhotoBook;

import android.os.Bundle;
import android.view.View;

import com.solnodor.BaseActivity;
import com.solnodor.R;

public class ConfirmActivity extends BaseActivity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photobook_confirm);
        setTitle(R.string.menu_book);
        hideMenuButton();
        setLeftButtonTitle(HEADER_NO_BUTTON);
    }
    
    public void onBackPressed() {
    	onSubmit(null);
	}
    
    public void onSubmit(View v) {
		showTimeline();
    }
}
