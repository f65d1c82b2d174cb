/*
 * Shows a timeline list of protocol notes stored in Realm and keeps it in step with the database.
 * loadData rebuilds the rows with one query: the selected child IDs, notes not marked deleted, an
 * optional kind filter, and an optional uid or pid match, newest first. Every setter and every
 * Realm change notification calls loadData again. getView fills one shared row layout, setting the
 * kind-specific title, color and icon only when a view is first inflated, then up to four
 * label/value rows chosen by the note's kind. Deleting marks the note in a write transaction.
 * Callers call close once the screen is gone.
 */
package com.solnodor.Timeline;

import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.solnodor.BaseActivity;
import com.solnodor.ImageLoaderImpl;
import com.solnodor.Network.Model.Child;
import com.solnodor.Network.Model.ChildRepository;
import com.solnodor.Network.Model.Note;
import com.solnodor.R;
import com.solnodor.UI.ButtonPlus;
import com.solnodor.UI.TextViewPlus;
import com.solnodor.UI.TypefaceCache;
import com.crashlytics.android.Crashlytics;
import com.daimajia.swipe.SwipeLayout;
import com.makeramen.RoundedImageView;
import com.jalrinor.solnodor.Logger;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Class to manage timeline notes. We need handle added/updated/deleted events
 * here
 */

public class ProtocolAdapter extends TimelineEntriesAdapter<Note> implements AdapterView.OnItemClickListener, RealmChangeListener {

    /**
     * Log tag for the error logged when setUid gets a string that is not a number.
     */
    private static final String TAG = Logger.makeLogTag(ProtocolAdapter.class);

    /**
     * Zero means no uid condition. Otherwise loadData keeps only notes whose "uid" field equals
     * this value.
     */
    protected int uid;
    /**
     * Used only while uid is zero, and then also matched against the note's "uid" field.
     */
    protected int pid;

    /**
     * Field initializers run after the superclass constructor, so getActivity() is already
     * available here. The repository is used in getView to find each row's child and profile
     * picture.
     */
    final ChildRepository repository = new ChildRepository(getActivity());

    // we show only selected children notes
    protected List<Integer> selectedChildrenIDs = new ArrayList<>();

    // each kind of note requires its own icon/colors/etc
    protected EntryKindAdapter<Integer> configurator;

    // to format entry date with the activity's short date format
    protected SimpleDateFormat dateFormatter;

    /**
     * Stays open for the adapter's lifetime so the change listener keeps firing; close() releases
     * it.
     */
    protected Realm realm;

    public ProtocolAdapter(TimelineActivity activity) {
        super(activity);
        // Runs before realm and configurator are assigned. That is harmless because
        // selectedChildrenIDs is still empty, so loadData only clears and returns.
        loadData();
        realm = Realm.getInstance(activity);

        // So when datasource will be changed(update/delete/insert) onchange
        // method would be called
        realm.addChangeListener(this);

        configurator = new EntryKindAdapter.ProtocolKindAdapter<>(activity);

        // The pattern comes from the activity, so row dates follow the app's short-date setting.
        dateFormatter = new SimpleDateFormat(activity.getShortDateFormat());

    }

    /**
     * Stops the reloads and releases the Realm opened by the constructor, once the screen is gone.
     */
    public void close() {
        realm.removeChangeListener(this);
        realm.close();
    }

    /**
     * Each setter reloads at once, so rows always reflect the latest uid, pid and selection.
     */
    public void setUid(int uid) {
        this.uid = uid;
        loadData();
    }

    /**
     * A string that is not a number, such as "abc", falls back to 0, which drops the uid condition
     * instead of failing.
     */
    public void setUid(String uid) {
        try {
            this.uid = Integer.valueOf(uid);
        } catch (NumberFormatException e) {
            this.uid = 0;
            Log.e(TAG, e.getMessage(), e);
        }

        loadData();
    }

    /**
     * Takes effect only while uid is 0.
     */
    public void setPid(int pid) {
        this.pid = pid;
        loadData();

    }

    // load data from realm database to show in the list
    protected void loadData() {

        // Always starts from an empty list, so a reload never duplicates rows.
        clear();

        // With no child chosen the list stays empty; the query below would match every child.
        if (selectedChildrenIDs.size() == 0) {
            return;
        }

        Realm realm = Realm.getInstance(getContext());
        RealmQuery<Note> query = realm.where(Note.class);

        // The OR chain is grouped so the deleted, kind and uid conditions apply to all children.
        // For IDs [3, 7] the query becomes (childID == 3 OR childID == 7) AND deleted == 0 AND
        // further conditions.
        query.beginGroup();
        // here we add all selected children ids
        for (int i = 0; i < selectedChildrenIDs.size(); i++) {

            Integer id = selectedChildrenIDs.get(i);
            if (i > 0) {
                query.or();
            }

            query.equalTo("childID", id.intValue());

        }
        query.endGroup();

        // deleteObject sets a deletion time instead of removing the object, so this condition is
        // what hides deleted notes.
        query.equalTo("deleted", 0d);

        /*
         * Add protocol filter here
         */
        if (filter != null && filter.isFilterEnabled()) {
            // Each enabled kind is ORed inside its own group. With kinds 1 and 4 enabled, this
            // adds AND (kind == 1 OR kind == 4). count keeps or() from being emitted before the
            // first match.
            query.beginGroup();
            int count = 0;
            for (int i = 0; i < EntryKindAdapter.PROTOCOL_KIND_COUNT; i++) {
                if (filter.isProtocolKindEnabled(i)) {
                    if (count > 0) {
                        query.or();
                    }
                    query.equalTo("kind", i);
                    count++;
                }
            }
            query.endGroup();
        }

        // uid takes precedence over pid; both are matched against the note's uid
        if (uid != 0) {
            query.equalTo("uid", uid);
        } else if (pid != 0) {
            query.equalTo("uid", pid);
        }

        // Sorted by "ts" descending, so the newest note is the first row.
        RealmResults<Note> allItems = query.findAllSorted("ts", false);

        for (Note item : allItems) {
            add(item);

        }
    }

    /**
     * An empty list clears the current rows and selectedChildrenIDs, so later loadData calls show
     * nothing.
     */
    public void setSelectedChildren(List<Child> selectedChilds) {

        // The empty case skips loadData. The list is already cleared here, and the next loadData
        // would return early anyway.
        if (selectedChilds.size() == 0) {
            // do not display any children
            selectedChildrenIDs.clear();
            clear();
        } else {
            selectedChildrenIDs.clear();
            for (Child child : selectedChilds) {
                selectedChildrenIDs.add(child.getId());
            }
            loadData();
        }
    }

    @Override
    public void onChange() {
        // Called by the Realm instance opened in the constructor. Each notification reruns the
        // whole query rather than patching single rows.
        loadData();
    }

    /**
     * @param convertView
     * @param backgroundName resource name for id
     * @return item with id backgroundName
     */

    public TextViewPlus getTextView(View convertView, String backgroundName) {
        // Resolves a view ID from a resource name at run time, for example "@id/label_2" in the
        // app package. This lets setValueLabel address numbered rows in a loop.
        return ((TextViewPlus) convertView.findViewById(getActivity().getResources().getIdentifier(backgroundName, null,
                getActivity().getPackageName())));
    }

    /*
     * methods for filter
     */
    public static interface Filter {
        /**
         * When false, loadData applies no kind condition, whatever isProtocolKindEnabled returns.
         */
        public boolean isFilterEnabled();

        /**
         * Asked once for each kind from 0 to PROTOCOL_KIND_COUNT - 1 on every reload.
         */
        public boolean isProtocolKindEnabled(int kind);
    }

    /**
     * Null means no kind filtering.
     */
    private Filter filter;

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    /**
     * Call after the filter's state changes. It reloads and tells the list to redraw.
     */
    public void applyFilter() {
        clear();
        loadData();
        notifyDataSetChanged();
    }

    /*
     * Set one row on item
     */
    public void setValueLabel(View convertView, int row, int labelId, int valueId) {
        // A value resource of 0 shows the label with an empty value. To hide the row, pass a null
        // string to the other overload.
        if (valueId == 0) {
            setValueLabel(convertView, row, labelId, "");
        } else {
            setValueLabel(convertView, row, labelId, getActivity().getResources().getString(valueId));
        }
    }

    /**
     * row picks the label_N / value_N pair, 1 to 4 in this layout. A null value makes both
     * INVISIBLE, which keeps their space. labelId is read only when the row is shown, so callers
     * pass 0 together with null.
     */
    public void setValueLabel(View convertView, int row, int labelId, String value) {
        TextViewPlus labelTextView = getTextView(convertView, "@id/label_" + row);
        TextViewPlus valueTextView = getTextView(convertView, "@id/value_" + row);
        if (value == null) {
            labelTextView.setVisibility(View.INVISIBLE);
            valueTextView.setVisibility(View.INVISIBLE);
        } else {
            labelTextView.setVisibility(View.VISIBLE);
            labelTextView.setText(labelId);
            valueTextView.setVisibility(View.VISIBLE);
            valueTextView.setText(value);

        }
    }

    @Override
    public int getItemViewType(int position) {
        // The kind doubles as the view type, so the list recycles a view only into a row of the
        // same kind. Kind values must stay below getViewTypeCount.
        Note row = getItem(position);
        return row.getKind();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // False only for a freshly inflated view. It gates the one-time setup below.
        boolean reuse = true;
        final Note rowItem = getItem(position);

        if (convertView == null) {
            // 1. Create inflater
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // 2. Inflate
            convertView = inflater.inflate(R.layout.tl_protocol_list_item, parent, false);

            reuse = false;
        }

        TextViewPlus titleTextView = (TextViewPlus) convertView.findViewById(R.id.title);

        SwipeLayout layout = (SwipeLayout) convertView.findViewById(R.id.swipe);

        // A recycled view already has the color, title, icon and listeners for this kind. Adding
        // listeners only on inflation keeps a recycled view from collecting duplicates.
        if (!reuse) {

            getBackground(convertView.findViewById(R.id.list_item)).setColor(configurator.getItemColor(rowItem.getKind()));

            titleTextView.setText(configurator.getItemTitle(rowItem.getKind()));
            titleTextView.setTypeface(TypefaceCache.get("fonts/vag.ttf", getContext()));

            ImageView imageView = (ImageView) convertView.findViewById(R.id.protocol_icon);

            imageView.setImageDrawable(configurator.getItemIcon(rowItem.getKind()));
            imageView.setBackgroundColor(configurator.getItemColor(rowItem.getKind()));

            // add some listeners
            layout.addSwipeListener(this);

            ButtonPlus deleteButton = (ButtonPlus) convertView.findViewById(R.id.delete);

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletes the position recorded by getPositionToDelete(), not a position
                    // captured here, so one listener per view stays correct after recycling.
                    deleteObject();
                }
            });
        }

        // Refreshed on every bind so swipe callbacks can map this layout back to its current
        // position.
        layout.setTag(position);

        TextViewPlus dateTextView = (TextViewPlus) convertView.findViewById(R.id.date);

        dateTextView.setText(dateFormatter.format(rowItem.getCreatedDate()));

        // setup child's profile picture
        RoundedImageView childProfilePic = (RoundedImageView) convertView.findViewById(R.id.child_profile_pic);
        int id = rowItem.getChildID();
        // Looked up on every bind. A null result falls back to the default picture.
        Child currentChild = repository.findChild(id);

        BaseActivity activity = getActivity();
        if (activity != null) {
            Resources res = activity.getResources();

            // Resets the background and picture before any load, so a recycled view never keeps
            // the previous child's photo.
            getBackground(childProfilePic).setColor(res.getColor(R.color.time_line));
            childProfilePic.setImageResource(R.drawable.child_default_pic);

            // load profile picture from cache
            if (currentChild != null && currentChild.getProfilePicPath() != null) {

                ImageLoaderImpl.getImageLoader(getContext())
                        .displayImage("file:///" + currentChild.getProfilePicPath(), childProfilePic);

            } else {
                childProfilePic.setImageResource(R.drawable.child_default_pic);
            }
        }

        // Each kind fills rows 1 to 4. Rows a kind does not use get a null value, which hides
        // them.
        switch (rowItem.getKind()) {
            /*
             * Weight,height and head size
             */
            case EditProtocolAdapter.MEASUREMENTS_KIND: {

                setValueLabel(convertView, 1, R.string.note_0_text_1, rowItem.getContentInt("height"));
                // The stored weight is divided by 1000 and shown with two decimals; for example
                // 3250 becomes "3.25". A zero or missing weight leaves the value blank.
                float w = rowItem.getContentAsInt("weight", 0) / 1000.f;

                if (w != 0) {
                    setValueLabel(convertView, 2, R.string.note_0_text_2, String.format("%.2f", w));
                } else {
                    setValueLabel(convertView, 2, R.string.note_0_text_2, "");
                }
                setValueLabel(convertView, 3, R.string.note_0_text_3, rowItem.getContentInt("head"));
                setValueLabel(convertView, 4, 0, null);
                break;
            }

            /*
             * Feed
             */
            case EditProtocolAdapter.FEED_KIND: {

                // A zero or missing time leaves the value blank. Otherwise getContentTime formats
                // it with the activity's time format.
                if (rowItem.getContentAsLong("feedtime", 0) > 0L) {
                    setValueLabel(convertView, 1, R.string.note_1_text_1,
                            rowItem.getContentTime("feedtime", getActivity().getTimeFormat()));
                } else {
                    setValueLabel(convertView, 1, R.string.note_1_text_1, "");
                }
                setValueLabel(convertView, 2, R.string.note_1_text_2, rowItem.getContentInt("volume"));

                // The lookup returns a string resource ID for the selected option, and the int
                // overload of setValueLabel turns it into text.
                setValueLabel(convertView, 3, R.string.note_1_text_5, EditProtocolAdapter.FeedAdapter
                        .kindOfMealResourceID(rowItem.getContentAsInt("kindofmeal", EditProtocolAdapter.UNSELECTED)));

                setValueLabel(convertView, 4, 0, null);
                break;
            }

            /*
             * Napkin
             */
            case EditProtocolAdapter.NAPKIN_KIND: {

                if (rowItem.getContentAsLong("napkintime", 0) > 0L) {
                    setValueLabel(convertView, 1, R.string.note_2_text_1,
                            rowItem.getContentTime("napkintime", getActivity().getTimeFormat()));
                } else {
                    setValueLabel(convertView, 1, R.string.note_2_text_1, "");
                }
                setValueLabel(convertView, 2, R.string.note_2_text_2,
                        EditProtocolAdapter.NapkinAdapter.urineResourceID(rowItem.getContentAsInt("urine", EditProtocolAdapter.UNSELECTED)));

                setValueLabel(convertView, 3, R.string.note_2_text_5,
                        EditProtocolAdapter.NapkinAdapter.defecationResourceID(rowItem.getContentAsInt("defecation", EditProtocolAdapter.UNSELECTED)));

                setValueLabel(convertView, 4, 0, null);

                break;
            }

            /*
             * Breast feed
             */
            case EditProtocolAdapter.NURSING_KIND: {
                int left = rowItem.getContentAsInt("left", 0);
                int right = rowItem.getContentAsInt("right", 0);

                // Splits a duration in seconds into parts. For example 3725 gives 1 h 2 min 5 s,
                // shown as "01:02:05", while 125 shows as "02:05" because the hours part is
                // dropped when it is zero.
                int sec = left % 60;
                int min = (int) Math.floor(left / 60.0) % 60;
                int hours = (int) Math.floor(left / 3600.0);
                if (hours > 0) {
                    setValueLabel(convertView, 1, R.string.note_3_text_1,
                            String.format("%02d:%02d:%02d", hours, min, sec));

                } else {
                    setValueLabel(convertView, 1, R.string.note_3_text_1, String.format("%02d:%02d", min, sec));
                }

                sec = right % 60;
                min = (int) Math.floor(right / 60.0) % 60;
                hours = (int) Math.floor(right / 3600.0);
                if (hours > 0) {
                    setValueLabel(convertView, 2, R.string.note_3_text_2,
                            String.format("%02d:%02d:%02d", hours, min, sec));

                } else {
                    setValueLabel(convertView, 2, R.string.note_3_text_2, String.format("%02d:%02d", min, sec));
                }

                // Row 3 shows the combined time of both sides, using the same split.
                sec = (left + right) % 60;
                min = (int) Math.floor((left + right) / 60.0) % 60;
                hours = (int) Math.floor((left + right) / 3600.0);
                if (hours > 0) {
                    setValueLabel(convertView, 3, R.string.note_3_text_3,
                            String.format("%02d:%02d:%02d", hours, min, sec));

                } else {
                    setValueLabel(convertView, 3, R.string.note_3_text_3, String.format("%02d:%02d", min, sec));
                }

                // A negative value hides row 4. A value equal to LEFT shows the left-side label as
                // the value, and any other value shows the right-side label.
                int last = rowItem.getContentAsInt("last", EditProtocolAdapter.UNSELECTED);
                if (last >= 0) {
                    if (last == EditProtocolAdapter.NursingAdapter.LEFT) {
                        setValueLabel(convertView, 4, R.string.note_3_text_4, R.string.note_3_text_1);
                    } else {
                        setValueLabel(convertView, 4, R.string.note_3_text_4, R.string.note_3_text_2);

                    }
                } else {
                    setValueLabel(convertView, 4, 0, null);

                }
                break;
            }

            /*
             * meal
             */
            case EditProtocolAdapter.MEAL_KIND: {

                if (rowItem.getContentAsLong("mealtime", 0) > 0L) {
                    setValueLabel(convertView, 1, R.string.note_4_text_1,
                            rowItem.getContentTime("mealtime", getActivity().getTimeFormat()));

                } else {
                    setValueLabel(convertView, 1, R.string.note_4_text_1, "");
                }
                setValueLabel(convertView, 2, R.string.note_4_text_4,
                        EditProtocolAdapter.MealAdapter.kindResourceID(rowItem.getContentAsInt("kindofmeal", EditProtocolAdapter.UNSELECTED)));

                setValueLabel(convertView, 3, 0, null);
                setValueLabel(convertView, 4, 0, null);

                break;
            }

            /*
             * sleep
             */
            case EditProtocolAdapter.SLEEP_KIND: {

                if (rowItem.getContentAsLong("asleep", 0) > 0L) {
                    setValueLabel(convertView, 1, R.string.note_5_text_1,
                            rowItem.getContentTime("asleep", getActivity().getTimeFormat()));
                } else {
                    // A single space keeps the value visible but blank.
                    setValueLabel(convertView, 1, R.string.note_5_text_1, " ");
                }

                if (rowItem.getContentAsLong("awake", 0) > 0L) {
                    setValueLabel(convertView, 2, R.string.note_5_text_2,
                            rowItem.getContentTime("awake", getActivity().getTimeFormat()));
                } else {
                    setValueLabel(convertView, 2, R.string.note_5_text_2, " ");
                }

                long asleep = rowItem.getContentAsLong("asleep", 0);
                long awake = rowItem.getContentAsLong("awake", 0);

                if (asleep > 0L && awake > 0L) {
                    // The stored values are seconds, so they are multiplied by 1000 for
                    // milliseconds. For example asleep = 1000 and awake = 6400 give 1 h 30 min,
                    // shown as "01:30".
                    Duration dur = new Duration(new DateTime(asleep * 1000L), new DateTime(awake * 1000L));
                    setValueLabel(convertView, 3, R.string.note_5_text_6,
                            String.format("%02d:%02d", dur.getStandardHours(), dur.getStandardMinutes() % 60));
                } else {
                    setValueLabel(convertView, 3, R.string.note_5_text_6, "");
                }

                // A missing count defaults to 0 before the resource lookup.
                setValueLabel(convertView, 4, R.string.note_5_text_7,
                        EditProtocolAdapter.SleepAdapter.kindResourceID(rowItem.getContentAsInt("count", 0)));

                break;

            }

            /*
             * activity
             */
            case EditProtocolAdapter.OWN_KIND: {

                // The only kind whose title comes from the note itself. It is reset on every bind
                // because the inflation-time title is the generic one for the kind.
                titleTextView.setText(rowItem.getContentAsString("title"));

                long start = rowItem.getContentAsLong("start", 0);
                long stop = rowItem.getContentAsLong("stop", 0);

                if (start > 0L) {
                    setValueLabel(convertView, 1, R.string.note_6_text_2_short,
                            rowItem.getContentTime("start", getActivity().getTimeFormat()));
                } else {
                    setValueLabel(convertView, 1, R.string.note_6_text_2_short, "");

                }
                if (stop > 0L) {
                    setValueLabel(convertView, 2, R.string.note_6_text_3_short,
                            rowItem.getContentTime("stop", getActivity().getTimeFormat()));
                } else {
                    setValueLabel(convertView, 2, R.string.note_6_text_3_short, "");

                }

                if (start > 0L && stop > 0L) {
                    // A stop before the start shows as a negative span. For example start = 7200
                    // and stop = 3600 gives "-01:00".
                    if (start < stop) {
                        Duration dur = new Duration(new DateTime(start * 1000L), new DateTime(stop * 1000L));
                        setValueLabel(convertView, 3, R.string.note_6_text_4_short,
                                String.format("%02d:%02d", dur.getStandardHours(), dur.getStandardMinutes() % 60));
                    } else {
                        Duration dur = new Duration(new DateTime(stop * 1000L), new DateTime(start * 1000L));
                        setValueLabel(convertView, 3, R.string.note_6_text_4_short,
                                String.format("-%02d:%02d", dur.getStandardHours(), dur.getStandardMinutes() % 60));
                    }
                } else {
                    // If either end is missing, the span shows "00:00".
                    setValueLabel(convertView, 3, R.string.note_6_text_4_short, String.format("%02d:%02d", 0, 0));
                }

                setValueLabel(convertView, 4, 0, null);
                break;
            }
        }
        return convertView;
    }

    @Override
    public void deleteObject() {
        // -1 means there is no swiped position to delete
        if (getPositionToDelete() == -1) {
            return;
        }

        Realm realm = Realm.getInstance(getContext());
        Note row = getItem(getPositionToDelete());

        // The write must run inside a transaction. It marks the note rather than removing it, so
        // the next loadData skips it through the deleted == 0 condition.
        realm.beginTransaction();
        row.setDeleted(new Date());
        realm.commitTransaction();

        // Runs only after the commit, once the note is already marked deleted.
        super.deleteObject();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Any failure while opening the details is logged and reported instead of crashing the
        // click.
        try {
            final Note row = getItem(position);

            Intent intent = new Intent(getActivity(), ProtocolDetailsActivity.class);

            /* start details activity with the note id */
            intent.putExtra("Note id", row.getId());
            getActivity().startActivityWithCustomAnimation(intent);

        } catch (Throwable e) {
            Logger.e(TAG, e.getMessage(), e);
            Crashlytics.logException(e);
        }
    }

    @Override
    public int getViewTypeCount() {
        // note type return kind id
        return EntryKindAdapter.PROTOCOL_KIND_COUNT;
    }

}
