/*
 * Shows the children in a ChildSelector with big icons and their names, opens EditActivity for a
 * tapped child and starts the add wizard from the add button. The selector layout is rebuilt in
 * onResume, so children added or edited on other screens appear on return, and the empty message
 * and add button are hidden according to the child count.
 */
package com.solnodor.Child;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.solnodor.BaseActivity;
import com.solnodor.Network.Analytics;
import com.solnodor.Network.Model.Child;
import com.solnodor.R;

public class SummaryActivity extends BaseActivity {
    private ChildSelector mChildSelector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_child_summary);

        hideMenuButton();

        mChildSelector= new ChildSelector(this, ChildSelector.BIG_ICONS_STYLE, (ViewGroup)findViewById(R.id.childSelector));
        mChildSelector.setSelectionEnabled(false, true);
        mChildSelector.setTitleVisible(true);
        mChildSelector.setTitleField(ChildSelector.TITLE_FIELD_NAME);
        mChildSelector.updateLayout();
        final SummaryActivity activity = this;
        mChildSelector.setOnChildClickListener(new ChildSelector.OnChildClickListener() {
            @Override
            public void onChildClickListener(ChildSelector childSelector, Child child) {
                Intent intent = new Intent(activity, EditActivity.class);
                // The tapped child's id goes to EditActivity under the extra key "Child id".
                intent.putExtra("Child id", child.getId());
                startActivityWithCustomAnimation(intent, R.anim.slide_in_top, R.anim.slide_out_bottom);
            }
        });

        Analytics.trackScreenView(this, R.string.menu_child);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding on every resume picks up children changed by the edit or add screens before
        // the counts are checked.
        mChildSelector.updateLayout();
        updateVisibilities();
    }

    /**
     * Views are only hidden here and never made visible again; INVISIBLE keeps the add button's
     * space in the layout, while GONE removes the empty message's space.
     */
    private void updateVisibilities() {
        if(mChildSelector.getCount() > 0)
            findViewById(R.id.emptyMessage).setVisibility(View.GONE);
        if(mChildSelector.getCount() >= ChildSelector.MAX_CHILDREN)
            findViewById(R.id.add_button).setVisibility(View.INVISIBLE);
    }

    public void onChildAdd(View view) {
        Intent intent = new Intent(this, AddWizardStep1Activity.class);
        startActivityWithCustomAnimation(intent);
    }
}
