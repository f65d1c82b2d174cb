/*
 * First step of the photo book flow: shows a ChildSelector in the childSelector container and
 * keeps the next button enabled only while at least one child is selected. onContinue collects the
 * selected children's cid values into an ArrayList and passes it to PeriodActivity under
 * SummaryActivity.EXTRA_CHILDREN.
 */
package com.solnodor.PhotoBook;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.solnodor.BaseActivity;
import com.solnodor.Child.ChildSelector;
import com.solnodor.Network.Model.Child;
import com.solnodor.R;

import java.util.ArrayList;
import java.util.List;

public class SelectChildrenActivity extends BaseActivity
{
	private ChildSelector selector;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photobook_select_children);
		setTitle(R.string.menu_book);
		hideMenuButton();

		selector = new ChildSelector(this, ChildSelector.BIG_ICONS_STYLE, (ViewGroup) findViewById(R.id.childSelector));
		selector.setSelectionEnabled(true, false);
		selector.setTitleField(ChildSelector.TITLE_FIELD_NAME);
		selector.updateLayout();

		selector.setOnSelectionChangedListener(new ChildSelector.OnSelectionChangedListener() {
			@Override
			public void onSelectionChange(ChildSelector cs, List<Child> children) {
				findViewById(R.id.next_button).setEnabled(children.size() > 0);
			}
		});

		// Applies the same rule to the selection present right after setup, before any change is
		// reported.
		findViewById(R.id.next_button).setEnabled(selector.getSelectedChildren().size() > 0);
	}

	public void onContinue(View view)
	{
		ArrayList<Integer> cids = new ArrayList<Integer>();
		for (Child child : selector.getSelectedChildren()) {
			// Ids keep the order getSelectedChildren returns, and SummaryActivity lists the names
			// in that order.
			cids.add(child.getCid());
		}

		Intent intent = new Intent(this, PeriodActivity.class);
		intent.putIntegerArrayListExtra(SummaryActivity.EXTRA_CHILDREN, cids);
		startActivityWithCustomAnimation(intent);
	}

}
