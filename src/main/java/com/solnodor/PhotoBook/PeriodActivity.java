/*
 * Second step of a photo book flow: the user names the book, ticks milestones and/or adventures,
 * and picks a from/till date range, then everything goes to DesignActivity. The child ids arrive
 * in the EXTRA_CHILDREN intent extra. Ticking a type in FilterAdapter calls back into updatePeriod
 * and updateContinueButton. updatePeriod reads Realm to reset from and till to the span of the
 * chosen children's entries. The date pickers can then change either end by hand, and onContinue
 * sends whatever from and till hold at that moment as epoch milliseconds.
 */
package com.solnodor.PhotoBook;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import com.solnodor.BaseActivity;
import com.solnodor.Network.MBClient;
import com.solnodor.Network.Model.Adventure;
import com.solnodor.Network.Model.Milestone;
import com.solnodor.R;
import com.solnodor.Timeline.ProtocolFilter;
import com.solnodor.UI.TextViewPlus;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PeriodActivity extends BaseActivity
{

	/**
	 * Owns the two checkbox rows and their checked state, which this activity reads through
	 * selections and isFilterEnabled.
	 */
	private FilterAdapter filter;
	/**
	 * Both ends start at the current moment until updatePeriod or a picker replaces them.
	 */
	private Date from = new Date();
	private Date till = new Date();
    private DatePickerDialog.OnDateSetListener fromDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // getInstance starts at the current time and set() changes only the date, so the
            // picked day keeps the current time of day.
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, monthOfYear, dayOfMonth);
            from = calendar.getTime();
            updateDateView(R.id.from, from);
        }
    };
    private DatePickerDialog.OnDateSetListener tillDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // As with from, the picked day keeps the current time of day.
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, monthOfYear, dayOfMonth);
            till = calendar.getTime();
            updateDateView(R.id.till, till);
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photobook_period);
		setTitle(R.string.menu_book);
		hideMenuButton();

		filter = new FilterAdapter(this);
		// Each checkbox change recomputes the range from Realm, which replaces any dates picked by
		// hand, and then re-evaluates the continue button.
		filter.setOnFilterUpdateListener(new ProtocolFilter.OnFilterUpdateListener() {
			@Override
			public void onFilterUpdate(ProtocolFilter pf) {
				updatePeriod();
				updateContinueButton();
			}
		});

		ListView filterList = (ListView) findViewById(R.id.filter_list);
		filterList.setAdapter(filter);
		filterList.setOnItemClickListener(filter);

        ((TextViewPlus) findViewById(R.id.from)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                // The dialog opens on whatever date from holds now, whether a picker or
                // updatePeriod set it.
                calendar.setTime(from);
                new DatePickerDialog(PeriodActivity.this, fromDateSetListener, calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        ((TextViewPlus) findViewById(R.id.till)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(till);
                new DatePickerDialog(PeriodActivity.this, tillDateSetListener, calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // Before any type is ticked, both fields show today.
        updateDateView(R.id.from, from);
        updateDateView(R.id.till, till);

		((EditText) findViewById(R.id.bookTitle)).addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on each keystroke, so clearing the title disables continue at once.
				updateContinueButton();
			}
		});

		// Sets the starting state: with nothing ticked and an empty title, continue starts
		// disabled.
		updateContinueButton();
	}

	/**
	 * Continue is enabled only when at least one type is ticked and the title has at least one
	 * character; whitespace alone counts as a title.
	 */
	public void updateContinueButton()
	{
		EditText title = (EditText) findViewById(R.id.bookTitle);
		boolean hasTitle = title.getText().toString().length() != 0;
		findViewById(R.id.continueButton).setEnabled(filter.isFilterEnabled() && hasTitle);
	}

	public void updateDateView(int viewId, Date date)
	{
		// The pattern comes from getShortDateFormat, and a new formatter is built on each call.
		DateFormat format =  new SimpleDateFormat(getShortDateFormat());
		((TextViewPlus) findViewById(viewId)).setText(format.format(date));
	}

	/**
	 * For each child id, scans the Milestone ts and Adventure timestamp columns, both in seconds,
	 * and keeps a separate minimum and maximum per type; only ticked types are queried. Minimums
	 * start at now and maximums at zero, so a type with entries runs from its earliest entry (or
	 * from now, if every entry is later) to its latest. Example: milestones at 1000 and 5000
	 * seconds give from = 1000000 ms and till = 5000000 ms.
	 */
	public void updatePeriod()
	{
		Realm realm = Realm.getInstance(getApplicationContext());
		long minMilestoneTs = System.currentTimeMillis() / 1000L;
		long maxMilestoneTs = 0L;
		long minAdventureTs = System.currentTimeMillis() / 1000L;
		long maxAdventureTs = 0L;
		// 1 = milestones, 2 = adventures
		// Only the entries of the chosen children (by cid) count.
		for (Integer cid : getIntent().getIntegerArrayListExtra(SummaryActivity.EXTRA_CHILDREN)) {
		// The Boolean is unboxed here; keys 1 and 2 are both put in the FilterAdapter constructor,
		// so neither lookup returns null.
		if (filter.selections.get(1)) {
			RealmResults results = realm.where(Milestone.class).equalTo("cid", cid.intValue()).findAll();
			if (results.size() > 0) {
				minMilestoneTs = Math.min(results.min("ts").longValue(), minMilestoneTs);
				maxMilestoneTs = Math.max(results.max("ts").longValue(), maxMilestoneTs);
			}
		}
		if (filter.selections.get(2)) {
			RealmResults results = realm.where(Adventure.class).equalTo("cid", cid.intValue()).findAll();
			if (results.size() > 0) {
				minAdventureTs = Math.min(results.min("timestamp").longValue(), minAdventureTs);
				maxAdventureTs = Math.max(results.max("timestamp").longValue(), maxAdventureTs);
			}
		}
		}
		// Only the extracted long values are used after this point.
		realm.close();

		// With both types ticked, the range covers both spans: the earlier minimum and the later
		// maximum.
		if (filter.selections.get(1) && filter.selections.get(2)) {
			from = new Date(Math.min(minMilestoneTs, minAdventureTs) * 1000L);
			till = new Date(Math.max(maxAdventureTs, maxMilestoneTs) * 1000L);
		} else if (filter.selections.get(1)) {
			from = new Date(minMilestoneTs * 1000L);
			till = new Date(maxMilestoneTs * 1000L);
        } else if (filter.selections.get(2)) {
            from = new Date(minAdventureTs * 1000L);
            till = new Date(maxAdventureTs * 1000L);
        } else {
            from = new Date();
            till = new Date();
        }
		// Without any entry of the checked types, the period is the from day alone.
		if (till.before(from)) {
			till = from;
		}

		updateDateView(R.id.from, from);
        updateDateView(R.id.till, till);
	}

	/**
	 * Turns the two selections into an MBClient filter constant, then forwards the child ids, the
	 * title, the range and the filter to DesignActivity.
	 */
	public void onContinue(View view)
	{
		// 0 = none, 1 = milestones, 2 = adventures, 3 = both
		int protocol_filter = MBClient.PhotoBookRequestData.Filter.NO;

		// Checked in the order ALL, ADVENTURES, MILESTONES; with neither ticked, NO stays.
		if (filter.selections.get(1) && filter.selections.get(2)) {
            protocol_filter = MBClient.PhotoBookRequestData.Filter.ALL;
		} else if (filter.selections.get(2)) {
            protocol_filter = MBClient.PhotoBookRequestData.Filter.ADVENTURES;
		} else if (filter.selections.get(1)) {
            protocol_filter = MBClient.PhotoBookRequestData.Filter.MILESTONES;
        }


		EditText title = (EditText) findViewById(R.id.bookTitle);

		Intent intent = new Intent(this, DesignActivity.class);

		// The child id list passes through unchanged from SelectChildrenActivity.
		ArrayList<Integer> cids = getIntent().getIntegerArrayListExtra(SummaryActivity.EXTRA_CHILDREN);

		String bookTitle = title.getText().toString();

		intent.putIntegerArrayListExtra(SummaryActivity.EXTRA_CHILDREN, cids);
		intent.putExtra(SummaryActivity.EXTRA_TITLE, bookTitle);
		// getTime gives epoch milliseconds, which SummaryActivity reads back with getLongExtra.
		intent.putExtra(SummaryActivity.EXTRA_FROM, from.getTime());
		intent.putExtra(SummaryActivity.EXTRA_TILL, till.getTime());
		intent.putExtra(SummaryActivity.EXTRA_PROTOCOL_FILTER, protocol_filter);
		startActivityWithCustomAnimation(intent);
	}

	/**
	 * Holds two fixed rows, items 1 and 2, each with a checkbox. It serves as both the list's data
	 * source and its click handler, and reports each toggle through onFilterUpdateListener with a
	 * null argument.
	 */
	protected static class FilterAdapter extends ArrayAdapter<Integer> implements AdapterView.OnItemClickListener {

		/**
		 * Keyed by item value, not by list position.
		 */
		public Map<Integer, Boolean> selections;
		protected ProtocolFilter.OnFilterUpdateListener onFilterUpdateListener;

		public FilterAdapter(Context context) {
			super(context, 0);
			selections = new HashMap<Integer, Boolean>();

			// Each item gets a false entry, so later unboxing of selections.get never meets null.
			add(1);
			selections.put(1, false);
			add(2);
			selections.put(2, false);
		}

		public void setOnFilterUpdateListener(ProtocolFilter.OnFilterUpdateListener listener) {
			this.onFilterUpdateListener = listener;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup list) {
			Integer item = getItem(position);

			View cell = convertView;
			// The checkbox listener is attached only when a row is inflated, not when a view is
			// reused.
			if (cell == null) {
				cell = LayoutInflater.from(getContext()).inflate(R.layout.tl_protocol_filter_list_item, list, false);
				((CheckBox) cell.findViewById(R.id.checkbox)).setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
						// Stores the new state under the row's item key and notifies the activity.
						selections.put(getItem(position), isChecked);
						if (onFilterUpdateListener != null) {
							onFilterUpdateListener.onFilterUpdate(null);
						}
					}
				});
			}

			TextViewPlus title = (TextViewPlus) cell.findViewById(R.id.title);
			// Item 1 gets the first label, and any other item gets the second.
			if (item == 1) {
				title.setText(R.string.book_3_sel_0);
			} else {
				title.setText(R.string.book_3_sel_1);
			}

			((CheckBox) cell.findViewById(R.id.checkbox)).setChecked(selections.get(item));
			return cell;
		}

		@Override
		public void onItemClick(final AdapterView<?> lv, View v, final int position, long id) {
			// A tap anywhere on the row flips the stored flag, then pushes the new value to the
			// checkbox.
			selections.put(getItem(position), ! selections.get(getItem(position)));
			((CheckBox) v.findViewById(R.id.checkbox)).setChecked(selections.get(getItem(position)));

			if (onFilterUpdateListener != null) {
				onFilterUpdateListener.onFilterUpdate(null);
			}
		}

		/**
		 * Returns true at the first true entry and false when every entry is false.
		 */
		public boolean isFilterEnabled() {
			for (Map.Entry<Integer, Boolean> entry : selections.entrySet()) {
				if (entry.getValue() == true) {
					return true;
				}
			}
			return false;
		}

	}

}
