/*
 * Provides the check-box list of protocol kinds used to filter the timeline, acting as its own
 * list adapter and click handler. kinds maps list positions to kind numbers, and data maps each
 * kind to its checked state; the two are always rebuilt together. setChildren replaces both with
 * the kinds that have notes for the given children, all unchecked, and notifies the registered
 * observers. Row clicks and check-box changes update data and report to the optional
 * OnFilterUpdateListener. Callers ask isProtocolKindEnabled and isFilterEnabled for the result.
 */
package com.solnodor.Timeline;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListAdapter;

import com.solnodor.BaseActivity;
import com.solnodor.Network.Model.Child;
import com.solnodor.Network.Model.Note;
import com.solnodor.R;
import com.solnodor.UI.TextViewPlus;
import com.crashlytics.android.Crashlytics;
import com.jalrinor.solnodor.Logger;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ProtocolFilter implements AdapterView.OnItemClickListener, ListAdapter, ProtocolAdapter.Filter {
    private static final String TAG = Logger.makeLogTag(ProtocolFilter.class);
    private DataSetObservable dataSetObservable;
    private BaseActivity context;
    /**
     * Position-to-kind order for the visible rows.
     */
    private List<Integer> kinds;
    /**
     * Checked state by kind number; a kind absent from the map counts as unchecked.
     */
    private Map<Integer, Boolean> data;
    private OnFilterUpdateListener onFilterUpdateListener;

    public ProtocolFilter(BaseActivity context) {
        this.dataSetObservable = new DataSetObservable();
        this.context = context;
        kinds = new ArrayList<>();
        data = new HashMap<>();
        // Starts with every kind from 0 to PROTOCOL_KIND_COUNT - 1 listed and unchecked.
        for (int i = 0; i < EntryKindAdapter.PROTOCOL_KIND_COUNT; i++) {
            kinds.add(i);
            data.put(i, false);
        }
    }

    public int getCount() {
        return kinds.size();
    }

    /**
     * The id is the kind number, not the position.
     */
    public long getItemId(int position) {
        return kinds.get(position);
    }

    /**
     * Rebuilds the list with kinds that have a matching note for at least one child, resetting
     * every check. For example, child A with kind 3 and child B with kind 1 gives kinds [3, 1]. An
     * empty list leaves both collections empty.
     */
    public void setChildren(List<Child> children) {
        data.clear();
        kinds.clear();
        Realm realm = Realm.getInstance(context);
        for (Child child : children) {
            for (int kind = 0; kind < EntryKindAdapter.PROTOCOL_KIND_COUNT; kind++) {
                RealmQuery<Note> query = realm.where(Note.class).equalTo("childID", child.getId()).equalTo("kind", kind);
                // Only notes whose deleted field equals 0 count.
                query.equalTo("deleted", 0.0);
                if (query.findAll().size() > 0) {
                    // indexOf stops a kind shared by several children from being listed twice.
                    if (kinds.indexOf(kind) == -1) {
                        kinds.add(kind);
                    }
                    data.put(kind, false);
                }
            }
        }
        realm.close();
        dataSetObservable.notifyChanged();
    }

    /**
     * A position outside kinds is logged and reported as unchecked.
     */
    public Boolean getItem(int position) {
        Boolean result = false;

        try {
            Integer key = kinds.get(position);
            result = data.get(key).booleanValue();
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, e.getMessage(), e);
            Crashlytics.logException(e);
        }

        return result;
    }

    public boolean isEmpty() {
        return data.isEmpty();
    }

    public int getViewTypeCount() {
        return 1;
    }

    public int getItemViewType(int position) {
        // Views of this type are not recycled by the AdapterView. The check-box listener below
        // keeps the position it was created with.
        return AdapterView.ITEM_VIEW_TYPE_IGNORE;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        Boolean isChecked = getItem(position);
        View listItemView;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            listItemView = inflater.inflate(R.layout.tl_protocol_filter_list_item, parent, false);
            final ProtocolFilter filter = this;
            CheckBox checkBox = (CheckBox) listItemView.findViewById(R.id.checkbox);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    data.put(kinds.get(position), isChecked);
                    if (onFilterUpdateListener != null) {
                        onFilterUpdateListener.onFilterUpdate(filter);
                    }
                }
            });
        } else {
            listItemView = convertView;
        }

        TextViewPlus textView = (TextViewPlus) listItemView.findViewById(R.id.title);
        textView.setText(context.getProtocolTitle(kinds.get(position)));

        CheckBox checkBox = (CheckBox) listItemView.findViewById(R.id.checkbox);
        // If the state changes, setChecked fires the listener above, which stores the same value
        // and notifies.
        checkBox.setChecked(isChecked);

        return listItemView;
    }

    public boolean areAllItemsEnabled() {
        return true;
    }

    public boolean isEnabled(int position) {
        return true;
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        try {
            // Observable throws IllegalStateException for an observer that was never registered;
            // it is logged and ignored.
            dataSetObservable.unregisterObserver(observer);
        } catch (IllegalStateException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        dataSetObservable.registerObserver(observer);
    }

    public boolean hasStableIds() {
        return false;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Flips the stored state, then syncs the check box. Its change listener also runs when the
        // box changes.
        data.put(kinds.get(position), !getItem(position));
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        checkBox.setChecked(getItem(position));
        if (onFilterUpdateListener != null) {
            onFilterUpdateListener.onFilterUpdate(this);
        }
    }

    public boolean isProtocolKindEnabled(int kind) {
        // Kinds missing from data give null, which compares as false.
        return Boolean.TRUE.equals(data.get(kind));
    }

    public boolean isFilterEnabled() {
        // Returns true if any kind is checked, and false when none are or data is empty.
        Iterator<java.util.Map.Entry<Integer, Boolean>> iterator = data.entrySet().iterator();
        while (iterator.hasNext()) {
            java.util.Map.Entry<Integer, Boolean> entry = iterator.next();
            if (entry.getValue())
                return true;
        }

        return false;
    }

    public void setOnFilterUpdateListener(OnFilterUpdateListener onFilterUpdateListener) {
        this.onFilterUpdateListener = onFilterUpdateListener;
    }

    public static interface OnFilterUpdateListener {
        void onFilterUpdate(ProtocolFilter protocolFilter);
    }

}
