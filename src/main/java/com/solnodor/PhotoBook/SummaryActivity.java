/*
 * Shows a recap of the photo book request: the title with the chosen children's names, the
 * from/till range and the chosen design. It also defines the intent extra keys that
 * SelectChildrenActivity, PeriodActivity and this class use to pass the request from step to step.
 * onContinue copies the same extras onto a new intent for EmailActivity.
 */
package com.solnodor.PhotoBook;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import com.solnodor.BaseActivity;
import com.solnodor.Network.Model.Child;
import com.solnodor.R;
import com.solnodor.UI.TextViewPlus;

import io.realm.Realm;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SummaryActivity extends BaseActivity
{
	/**
	 * These keys are shared by every step, so changing one breaks the reading of extras that other
	 * activities set.
	 */
	public final static String EXTRA_CHILDREN = "Children";
	public final static String EXTRA_TITLE = "title";
	public final static String EXTRA_FROM = "from";
	public final static String EXTRA_TILL = "till";
	public final static String EXTRA_DESIGN = "design";
	public final static String EXTRA_PROTOCOL_FILTER = "protocol";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photobook_summary);
		setTitle(R.string.menu_book);
		hideMenuButton();

		Realm realm = Realm.getInstance(getApplicationContext());

		// The title goes on the first line and the names on the second; example: title Summer with
		// children named A and B gives "Summer\nA, B".
		String childrenString = getIntent().getStringExtra(EXTRA_TITLE) + "\n";
		// Empty before the first name and ", " afterwards, so the list has no leading comma.
		String separator = "";

		for (Integer cid : getIntent().getIntegerArrayListExtra(EXTRA_CHILDREN)) {
			// Expects every passed cid to exist in Realm; the result is dereferenced directly.
			childrenString += separator + realm.where(Child.class).equalTo("cid", cid.intValue()).findFirst().getName();
			separator = ", ";
		}
		realm.close();

		((TextViewPlus) findViewById(R.id.children)).setText(childrenString);

		String periodString = getResources().getString(R.string.book_3_text_2);
		Calendar calendar = Calendar.getInstance();
		DateFormat dateFormat = new SimpleDateFormat(getMediumDateFormat());
		// The extras hold epoch milliseconds; a missing extra falls back to 0, the start of the
		// epoch.
		calendar.setTimeInMillis(getIntent().getLongExtra(EXTRA_FROM, 0));
		periodString += ": " + dateFormat.format(calendar.getTime());
		periodString += "\t\t" + getResources().getString(R.string.book_3_text_3);
		calendar.setTimeInMillis(getIntent().getLongExtra(EXTRA_TILL, 0));
		periodString += ": " + dateFormat.format(calendar.getTime());

		((TextViewPlus) findViewById(R.id.period)).setText(periodString);

        RadioButton design = (RadioButton) findViewById(R.id.design);
		// A value that matches none of the three design constants leaves the layout's drawable
		// unchanged.
		switch (getIntent().getIntExtra(EXTRA_DESIGN, 0)) {
			case DesignActivity.DESIGN_CYAN:
                design.setButtonDrawable(R.drawable.design_cyan_radio);
				break;
			case DesignActivity.DESIGN_PURPLE:
                design.setButtonDrawable(R.drawable.design_purple_radio);
				break;
			case DesignActivity.DESIGN_TURQUOISE:
                design.setButtonDrawable(R.drawable.design_turquoise_radio);
				break;
		}
	}

	/**
	 * Forwards all six extras, with the same defaults, to EmailActivity.
	 */
	public void onContinue(View view)
	{
		Intent intent = new Intent(this, EmailActivity.class);

		Intent data = getIntent();
		intent.putIntegerArrayListExtra(EXTRA_CHILDREN, data.getIntegerArrayListExtra(EXTRA_CHILDREN));
		intent.putExtra(EXTRA_FROM, data.getLongExtra(EXTRA_FROM, 0));
		intent.putExtra(EXTRA_TILL, data.getLongExtra(EXTRA_TILL, 0));
		intent.putExtra(EXTRA_DESIGN, data.getIntExtra(EXTRA_DESIGN, 0));
		intent.putExtra(EXTRA_TITLE, data.getStringExtra(EXTRA_TITLE));
		intent.putExtra(EXTRA_PROTOCOL_FILTER, data.getIntExtra(EXTRA_PROTOCOL_FILTER, 0));

		startActivityWithCustomAnimation(intent);
	}
}
