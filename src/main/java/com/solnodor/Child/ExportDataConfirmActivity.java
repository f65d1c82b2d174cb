/*
 * Shows the export confirmation layout under the export title without a menu button; continuing
 * opens the timeline.
 */
package com.solnodor.Child;

import android.os.Bundle;
import android.view.View;

import com.solnodor.BaseActivity;
import com.solnodor.R;

public class ExportDataConfirmActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_child_export_data_confirm);
        setTitle(R.string.menu_export);
        hideMenuButton();
    }

    public void onContinue(View view) {
        showTimeline();
    }
}
