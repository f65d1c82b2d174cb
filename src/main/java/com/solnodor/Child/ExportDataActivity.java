/*
 * Lets the user pick one or more children and the kinds of entries to export, then hands both to
 * ExportDataPeriodActivity as integer id lists. Selection changes in ChildSelector are pushed into
 * ProtocolFilter, which is both the list's adapter and its click listener. Each selection or
 * filter change re-evaluates the continue button.
 */
package com.solnodor.Child;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.solnodor.BaseActivity;
import com.solnodor.Network.Analytics;
import com.solnodor.Network.Model.Child;
import com.solnodor.R;
import com.solnodor.Timeline.ProtocolFilter;

import java.util.ArrayList;
import java.util.List;

public class ExportDataActivity extends BaseActivity {
    /**
     * Multi-selection child row with small icons and ages as titles; updateLayout runs after the
     * options are set.
     */
    private ChildSelector selector;
    private ListView dataFilter;
    private ProtocolFilter protocolFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_child_export_data);
        setTitle(R.string.menu_export);
        hideMenuButton();

        protocolFilter = new ProtocolFilter(this);
        protocolFilter.setOnFilterUpdateListener(new ProtocolFilter.OnFilterUpdateListener() {
            @Override
            public void onFilterUpdate(ProtocolFilter filter) {
                // Ticking or unticking a kind can enable or disable continue.
                updateContinueButton();
            }
        });
        dataFilter = (ListView) findViewById(R.id.protocol_filter_list);
        dataFilter.setAdapter(protocolFilter);
        dataFilter.setOnItemClickListener(protocolFilter);
        dataFilter.setVisibility(View.GONE);

        selector = new ChildSelector(this, ChildSelector.SMALL_ICONS_STYLE, (ViewGroup)findViewById(R.id.childSelector));
        selector.setTitleVisible(true);
        selector.setTitleField(ChildSelector.TITLE_FIELD_AGE);
        selector.setSelectionEnabled(true, false);
        selector.setMultipleSelectionEnabled(true);
        selector.updateLayout();
        selector.setOnSelectionChangedListener(new ChildSelector.OnSelectionChangedListener() {
            @Override
            public void onSelectionChange(ChildSelector selector, List<Child> children) {
                // The filter lists the kinds of the selected children's notes. It shows only when a
                // child is selected and the filter has entries; otherwise the empty message shows.
                protocolFilter.setChildren(children);
                if (children.size() > 0) {
                    if (protocolFilter.isEmpty()) {
                        hideDataFilter();
                    } else {
                        showDataFilter();
                    }
                } else {
                    hideDataFilter();
                }

                // Setting the adapter again makes the list rebuild from the filter's new entries.
                dataFilter.setAdapter(protocolFilter);

                updateContinueButton();
            }
        });

        updateContinueButton();

        Analytics.trackScreenView(this, R.string.menu_export);
    }

    public void updateContinueButton() {

        View continueButton = findViewById(R.id.continueButton);
        // Enabled only with at least one child selected and the filter reporting itself enabled,
        // so an empty selection always disables it.
        continueButton.setEnabled(selector.getSelectedChildren().size() > 0 && protocolFilter.isFilterEnabled());

    }

    public void showDataFilter() {
        findViewById(R.id.protocol_filter_list).setVisibility(View.VISIBLE);
        findViewById(R.id.emptyMessage).setVisibility(View.GONE);
    }

    public void hideDataFilter() {
        findViewById(R.id.protocol_filter_list).setVisibility(View.GONE);
        findViewById(R.id.emptyMessage).setVisibility(View.VISIBLE);
    }

    public void onContinue(View view) {
        ArrayList<Integer> childrenKeys = new ArrayList<Integer>();
        List<Child> children = selector.getSelectedChildren();
        for (Child child : children) {
            childrenKeys.add(child.getId());
        }

        ArrayList<Integer> kindIds = new ArrayList<Integer>();
        // getItem is a checked flag; the item id of every checked row is collected as a kind id,
        // cast to int.
        for(int i=0; i<protocolFilter.getCount(); i++) {
            if (protocolFilter.getItem(i)) {
                kindIds.add((int)(protocolFilter.getItemId(i)));
            }
        }


        Intent intent = new Intent(this, ExportDataPeriodActivity.class);
        // The extras are keyed "Children" and "Kinds"; the next screen reads both lists.
        intent.putIntegerArrayListExtra("Children", childrenKeys);
        intent.putIntegerArrayListExtra("Kinds", kindIds);

        startActivityWithCustomAnimation(intent);
    }

}
