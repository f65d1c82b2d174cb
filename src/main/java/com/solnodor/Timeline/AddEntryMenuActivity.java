/*
 * Shows a list of entry kinds for one child and opens the matching editor. Depending on the entry
 * type extra, the list holds either milestone kinds or protocol kinds. The activity builds a
 * single-select ChildSelector and preselects the first child ID from the Children extra. The
 * selector's change listener feeds the chosen child into the adapter's setChildID, which rebuilds
 * the list order and state for that child. Tapping a kind starts an editor with the kind and a
 * one-element child list, but only once a child is set; until then, childID is 0 and an alert is
 * shown instead.
 */
package com.solnodor.Timeline;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.solnodor.BaseActivity;
import com.solnodor.Child.ChildSelector;
import com.solnodor.Network.Model.Child;
import com.solnodor.Network.Model.ChildRepository;
import com.solnodor.Network.Model.Milestone;
import com.solnodor.Network.Model.Note;
import com.solnodor.R;
import com.solnodor.UI.TextViewPlus;
import com.solnodor.UI.TypefaceCache;

import io.realm.Realm;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class AddEntryMenuActivity extends BaseActivity
{
    /**
     * Intent key for an integer ArrayList of child IDs; only the first element is read here, and
     * the same key carries the child list on to EditProtocolActivity.
     */
    public static final String EXTRA_SELECTED_CHILDREN = "Children";
    /**
     * Intent key choosing which adapter fills the list; when absent, the screen falls back to
     * ENTRY_TYPE_MILESTONE.
     */
    public static final String EXTRA_ENTRY_TYPE = "entry type";

    public static final int ENTRY_TYPE_MILESTONE = 0;
    public static final int ENTRY_TYPE_PROTOCOL = 1;

    /**
     * Lists milestone kinds as Integer items: kinds the child has not recorded come first in the
     * normal colors, and recorded ones are appended greyed out and open the existing milestone
     * when tapped.
     */
    public static class MilestoneMenuAdapter extends EntryKindAdapter.MilestoneKindAdapter<Integer> implements AdapterView.OnItemClickListener
    {
        /**
         * Kinds the selected child already has, each stored once and never including kind 8; both
         * getView and onItemClick use it to choose the greyed style and the details path.
         */
        private List<Integer> disableKinds;
        /**
         * 0 means no child is selected yet; onItemClick then only shows an alert.
         */
        protected int childID = 0;

        public MilestoneMenuAdapter(AddEntryMenuActivity activity)
        {
            super(activity);

            // Before any child is set, all kinds appear in ascending order and none are greyed,
            // since disableKinds is empty.
            for(int i = 0; i < MILESTONE_KIND_COUNT; ++i)
                add(i);

            disableKinds = new ArrayList<>();
        }

        @Override
        protected AddEntryMenuActivity getActivity()
        {
            return (AddEntryMenuActivity) super.getActivity();
        }

        /**
         * Rebuilds the list for a child. Example: milestones of kinds 2, 8 and 2 give disableKinds
         * = [2], so the list becomes 0, 1, 3, 4, …, with 8 in its normal place and 2 moved to the
         * end.
         */
        public void setChildID(int childID)
        {
            this.childID = childID;

            ChildRepository childRepository = new ChildRepository(getActivity());

            List<Milestone> milestoneList = childRepository.getMilestones(childID, false);

            // The list is cleared before re-adding so that repeated child changes do not pile up
            // duplicate rows.
            clear();

            disableKinds.clear();

            // kind 8 can be added repeatedly, so it is never disabled
            for(Milestone m : milestoneList)
            {
                // The contains check keeps each recorded kind once, so the appended greyed section
                // has no repeats.
                if( ! disableKinds.contains(m.getKind()))
                    if(m.getKind() != 8)
                        disableKinds.add(m.getKind());
            }

            for(int i = 0; i < MILESTONE_KIND_COUNT; ++i) {
                if(! disableKinds.contains(i) || i == 8)
                    add(i);
            }

            // Greyed kinds follow the order in which they first appear in milestoneList.
            addAll(disableKinds);

            notifyDataSetChanged();
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
        {
            if(this.childID == 0)
            {
                getActivity().showAlert(R.string.alert_select_kids_title, R.string.alert_select_kids_text);
                return;
            }

            int kind = getItem(i);

            // A recorded kind opens that child's existing milestone of this kind in the details
            // screen; if the lookup returns null, the tap does nothing.
            if(disableKinds.contains(kind))
            {
                ChildRepository childRepository = new ChildRepository(getActivity());

                Milestone milestone = childRepository.getMilestone(childID, kind);

                if(milestone == null)
                    return;

                Intent intent = new Intent(getActivity(), MilestoneDetailsActivity.class);

                intent.putExtra("Kind", kind);

                intent.putExtra("Milestone ID", milestone.getId());

                getActivity().startActivityWithCustomAnimation(intent, R.anim.slide_in_top, R.anim.slide_out_bottom);
                return;
            }

            // An unrecorded kind opens the editor with the kind and a one-element child list under
            // "Children", the same key as EXTRA_SELECTED_CHILDREN.
            ArrayList<Integer> children = new ArrayList<>();

            children.add(childID);

            Intent intent = new Intent(getActivity(), EditMilestoneActivity.class);

            intent.putExtra("milestone kind", kind);
            intent.putIntegerArrayListExtra("Children", children);

            getActivity().startActivityWithCustomAnimation(intent, R.anim.slide_in_top, R.anim.slide_out_bottom);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            final int kind = getItem(i);

            // Recycled rows are reused; a new row is inflated only when none is passed in.
            if(view == null)
                view = LayoutInflater.from(getContext())
                        .inflate(R.layout.tl_add_entry_menu_item, viewGroup, false);

            // The per-kind color is set first and then replaced below for greyed kinds.
            getBackground(view).setColor(getItemColor(kind));

            TextViewPlus title = (TextViewPlus) view.findViewById(R.id.title);

            title.setText(getItemTitle(kind));
            title.setTypeface(TypefaceCache.get("fonts/vag.ttf", getContext()));

            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            icon.setImageDrawable(getItemIcon(kind));

            TextViewPlus subtitle = (TextViewPlus) view.findViewById(R.id.subtitle);

            subtitle.setVisibility(View.GONE);

            // Both branches set the text and icon colors because a recycled row keeps the colors
            // of whatever item it showed before.
            if(disableKinds.contains(kind))
            {
                getBackground(view).setColor(getActivity().getResources().getColor(R.color.milestone_inactive));
                title.setTextColor(getActivity().getResources().getColor(R.color.milestone_inactive_text));
                icon.setColorFilter(getActivity().getResources().getColor(R.color.milestone_inactive_text));
            }
            else
            {
                title.setTextColor(getActivity().getResources().getColor(R.color.white));
                icon.setColorFilter(getActivity().getResources().getColor(R.color.white));
            }

            return view;
        }
    }

    /**
     * Lists protocol kinds for the selected child, with the most recently used kinds first, and
     * shows the time of the last entry of each kind in the row's subtitle.
     */
    public static class ProtocolMenuAdapter extends EntryKindAdapter.ProtocolKindAdapter<Integer> implements AdapterView.OnItemClickListener
    {
        protected int childID = 0;
        /**
         * Formats the last-entry time in the subtitle, using the activity's date-time pattern.
         */
        protected DateFormat dateFormat;

        public ProtocolMenuAdapter(AddEntryMenuActivity activity)
        {
            super(activity);

            // The list is cleared so that it holds exactly the kinds 0 to PROTOCOL_KIND_COUNT-1 in
            // order.
            clear();

            for(int i = 0; i < PROTOCOL_KIND_COUNT; ++i)
                add(i);

            dateFormat = new SimpleDateFormat(activity.getDateTimeFormat());
        }

        @Override
        public AddEntryMenuActivity getActivity()
        {
            return (AddEntryMenuActivity) getContext();
        }

        /**
         * Orders kinds by use: the child's non-deleted notes are sorted by ts descending, then
         * kind ascending, and the first occurrence of each kind is added. Example: notes of kinds
         * 3 (newest), 1 and 3 give 3, 1, followed by 0, 2, 4, ….
         */
        public void setChildID(int id)
        {
            childID = id;

            clear();

            Realm db = Realm.getInstance(getContext());

            List<Note> noteList = db.where(Note.class)
                    .equalTo("childID", childID)
                    .equalTo("deleted", 0.0)
                    .findAllSorted("ts", false, "kind", true);

            List<Integer> usedKinds = new ArrayList<>();

            // most recently used kinds first, then the remaining ones
            for(Note n : noteList)
            {
                if(!usedKinds.contains(n.getKind()))
                {
                    add(n.getKind());
                    usedKinds.add(n.getKind());
                }
            }

            // The Realm instance is closed only after the loop, because the query results are read
            // while iterating.
            db.close();

            // Kinds never used by this child follow in ascending order.
            for(int i = 0; i < PROTOCOL_KIND_COUNT; ++i)
                if(!usedKinds.contains(i))
                    add(i);
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
        {
            // Same guard as the milestone adapter: no child set means no editor.
            if(childID == 0)
            {
                getActivity().showAlert(R.string.alert_select_kids_title, R.string.alert_select_kids_text);
                return;
            }

            ArrayList<Integer> children = new ArrayList<>();

            children.add(childID);

            Intent intent = new Intent(getActivity(), EditProtocolActivity.class);

            intent.putExtra(EditProtocolActivity.EXTRA_PROTOCOL_KIND, getItem(i));
            intent.putIntegerArrayListExtra(AddEntryMenuActivity.EXTRA_SELECTED_CHILDREN, children);

            getActivity().startActivityWithCustomAnimation(intent, R.anim.slide_in_top, R.anim.slide_out_bottom);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            final int kind = getItem(i);

            if(view == null)
                view = LayoutInflater.from(getContext()).inflate(R.layout.tl_add_entry_menu_item, viewGroup, false);

            getBackground(view).setColor(getItemColor(kind));

            TextViewPlus title = (TextViewPlus) view.findViewById(R.id.title);

            title.setText(getItemTitle(kind));
            title.setTypeface(TypefaceCache.get("fonts/vag.ttf", getContext()));

            ImageView icon = (ImageView) view.findViewById(R.id.icon);

            icon.setImageDrawable(getItemIcon(kind));

            // Each bound row with a child set runs its own query for that child's last note of
            // this kind; the subtitle shows the label and, on a second line, the note's created
            // date.
            if(childID != 0)
            {
                ChildRepository childRepository = new ChildRepository(getActivity());

                Note note = childRepository.getLastNote(childID, kind);

                if(note != null)
                {
                    TextViewPlus subtitle = (TextViewPlus) view.findViewById(R.id.subtitle);

                    subtitle.setVisibility(View.VISIBLE);

                    subtitle.setText(getActivity().getResources().getString(R.string.note_last_entry)
                            + "\n" + dateFormat.format(note.getCreatedDate()));
                }
                else
                {
                    // The subtitle is hidden explicitly on the no-note and no-child paths, because
                    // a recycled row may have shown one.
                    view.findViewById(R.id.subtitle).setVisibility(View.GONE);
                }

            }
            else
            {
                view.findViewById(R.id.subtitle).setVisibility(View.GONE);
            }

            return view;
        }
    }

    protected ChildSelector selector;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_timeline_add_entry_menu);

        hideMenuButton();
        setLeftButtonTitle(R.string.btn_cancel);
        setTitle(R.string.timeline);

        int entryType = getIntent().getIntExtra(EXTRA_ENTRY_TYPE, ENTRY_TYPE_MILESTONE);

        ListView listView = (ListView) findViewById(R.id.listView);

        // CHILD SELECTION SETUP
        ViewGroup selectorWrapper = (ViewGroup) findViewById(R.id.childSelector);

        // The selector is single-select, with age as its title field while the title itself is
        // hidden.
        selector = new ChildSelector(this, ChildSelector.SMALL_ICONS_STYLE, selectorWrapper);

        selector.setTitleVisible(false);
        selector.setTitleField(ChildSelector.TITLE_FIELD_AGE);
        selector.setSelectionEnabled(true, false);
        selector.setMultipleSelectionEnabled(false);

        ArrayList<Integer> selectedChildren = getIntent().getIntegerArrayListExtra(EXTRA_SELECTED_CHILDREN);

        // Only the first passed child is preselected.
        if(selectedChildren != null && selectedChildren.size() > 0)
            selector.selectChild(selectedChildren.get(0));

        // The layout is refreshed after the preselection.
        selector.updateLayout();

        final TextViewPlus headerTitle = (TextViewPlus) findViewById(R.id.subtitle);

        // An unknown entry type leaves the list without an adapter or click listener.
        switch (entryType) {
            case ENTRY_TYPE_PROTOCOL:
                final ProtocolMenuAdapter pAdapter = new ProtocolMenuAdapter(this);

                // The adapter is seeded with the preselected child at once; the selector listener
                // handles later changes.
                if (selectedChildren != null
                        && selectedChildren.size() > 0)
                    pAdapter.setChildID(selectedChildren.get(0));

                headerTitle.setText(R.string.note_add);
                listView.setAdapter(pAdapter);
                listView.setOnItemClickListener(pAdapter);
                selector.setOnSelectionChangedListener(new ChildSelector.OnSelectionChangedListener()
                {
                    @Override
                    public void onSelectionChange(ChildSelector childSelector, List<Child> list)
                    {
                        // An empty selection is ignored, so the adapter keeps its previous child.
                        if(list.size() > 0)
                            pAdapter.setChildID(list.get(0).getId());
                    }
                });

                break;
            case ENTRY_TYPE_MILESTONE:
                final MilestoneMenuAdapter mAdapter = new MilestoneMenuAdapter(this);

                if (selectedChildren != null
                        && selectedChildren.size() > 0)
                    mAdapter.setChildID(selectedChildren.get(0));

                headerTitle.setText(R.string.milestone_add);
                listView.setAdapter(mAdapter);
                listView.setOnItemClickListener(mAdapter);
                selector.setOnSelectionChangedListener(new ChildSelector.OnSelectionChangedListener()
                {
                    @Override
                    public void onSelectionChange(ChildSelector childSelector, List<Child> list)
                    {
                        if(list.size() > 0)
                            mAdapter.setChildID(list.get(0).getId());
                    }
                });

                break;
            default:
                break;
        }
    }

    @Override
    public void onLeftButtonClick(View v)
    {
        // The pending transition is overridden after finish so the screen leaves with the reverse
        // slide.
        finish();

        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
    }

    @Override
    public void onBackPressed()
    {
        finish();

        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
    }

    /**
     * Shows a simple dialog whose OK button only dismisses it.
     */
    public void showAlert(int title, int msg)
    {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.btn_ok, null)
                .show();
    }
}
