/*
 * Shows entries in two tabs that share one ListView: a timeline backed by MilestonesAdapter and a
 * protocol list backed by ProtocolAdapter. Switching tabs swaps the list's adapter, divider and
 * listeners. A ChildSelector passes the selected children to both adapters and to the protocol
 * filter, and a three-state partner switch sets uid and pid on both adapters. Pulling either
 * refresh container starts a DataSynchronizer sync, whose listener stops the spinners. onPause
 * saves the tab and selected children that onResume restores, and onStart begins an invite check
 * that repeats every 60 seconds until onPause removes it.
 */
package com.solnodor.Timeline;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.solnodor.Auth.ChangedTermsOfUseActivity;
import com.solnodor.BaseActivity;
import com.solnodor.Child.ChildSelector;
import com.solnodor.Network.Analytics;
import com.solnodor.Network.DataSynchronizer;
import com.solnodor.Network.Model.Child;
import com.solnodor.Network.Model.ParentUser;
import com.solnodor.Network.Model.Partner;
import com.solnodor.R;
import com.solnodor.UI.ButtonPlus;
import com.solnodor.UI.SegmentedRadioGroup;
import com.solnodor.UI.SwipeDetector;
import com.solnodor.UI.TextViewPlus;
import com.jalrinor.solnodor.Logger;

import io.realm.Realm;
import io.realm.RealmChangeListener;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Activity for displaying user's timeline
 *
 */
public class TimelineActivity extends BaseActivity{

    /**
     * Tab indices compared against tabBar.getSelectedIndex(); the same values are stored under
     * PREF_ACTIVE_TAB and accepted in EXTRA_ACTIVE_TAB.
     */
    public static final int TAB_TIME_LINE = 0;
    public static final int TAB_PROTOCOL = 1;

    /**
     * EXTRA_ACTIVE_TAB picks the tab in onResume, where a missing extra reads as -1 and falls back
     * to the saved preference; EXTRA_FILTER defaults to true and is passed as the second argument
     * of the selector's setSelectionEnabled.
     */
    public static final String EXTRA_ACTIVE_TAB = "Active tab";
    public static final String EXTRA_FILTER = "filter";

    protected SegmentedRadioGroup tabBar;

    /**
     * Shown by onAddEntry and set INVISIBLE by onAddEntryCancel.
     */
    private View addEntryMenu;

    private ImageButton addEntryButton;

    /**
     * Shared by both tabs; showTimeLine and showProtocol swap its adapter, listeners and divider
     * height, so any setting made here applies to both.
     */
    private ListView listView;
    private ListView protocolFilterList;
    private ButtonPlus protocolFilterButton;
    private TextViewPlus emptyTimeLine;
    private TextViewPlus emptyProtocol;

    /**
     * swipeContainer wraps listView; swipeContainerEmpty replaces it on the timeline tab while the
     * milestones adapter is empty. Both start the same sync and stopListRefreshTask stops both
     * together.
     */
    private SwipeRefreshLayout swipeContainer;
    private SwipeRefreshLayout swipeContainerEmpty;

    private MilestonesAdapter milestonesAdapter;
    private ProtocolAdapter protocolAdapter;
    private ProtocolFilter protocolFilter;

    /**
     * Self-rescheduling invite check, created in onStart and set to null in onPause, so each start
     * builds a fresh one.
     */
    private Runnable partnerStatusCheckTask;
    private ChildSelector selector;

    private Realm realm;
    private RealmChangeListener realmChangeListener;

    /**
     * Each value equals its ordinal, so values()[value] maps back to the state, swipes step by one
     * between 0 and 2, and the ball's left margin is value times the ball size.
     */
    private enum PartnerFilterState {
        Yours      (0),
        All     (1),
        Partner (2);

        private final int value;

        PartnerFilterState (int i) { value = i; }

        public int getValue () { return value; }
    }

    /**
     * All sets neither uid nor pid on the adapters, so every entry is listed.
     */
    private PartnerFilterState partnerFilterState = PartnerFilterState.All;
    /**
     * Activity-private preferences, assigned in onResume and read in onPause, which always follows
     * it.
     */
    private SharedPreferences pref;
    /**
     * Handed to runOnUiThread by every sync callback, so these view calls run on the UI thread
     * whatever thread the callback uses.
     */
    private Runnable stopListRefreshTask = new Runnable() {
        public void run() {
            swipeContainer.setRefreshing(false);
            swipeContainerEmpty.setRefreshing(false);
        }
    };

    /**
     * PREF_ACTIVE_TAB and PREF_SELECTED_CHILDREN live in the activity's own preferences;
     * PREF_PRIVACY_ACCEPTED is read from the named shared file in checkTermsOfUse.
     */
    public final static String PREF_ACTIVE_TAB = "Active Tab";
    public final static String PREF_PRIVACY_ACCEPTED = "privacy_accepted";
    public final static String PREF_SELECTED_CHILDREN = "selected children";

    /**
     * Shared by both refresh layouts. Every outcome stops the spinners, and only success also
     * notifies both adapters, which makes their observers re-check emptiness and layout.
     */
    private DataSynchronizer.DataSynchronizerListener dataSynchronizerListener = new DataSynchronizer.DataSynchronizerListener() {
        @Override
        public void onSyncSuccess() {
            Logger.debug(TAG, "onSyncSuccess");
            runOnUiThread(stopListRefreshTask);
            milestonesAdapter.notifyDataSetChanged();
            protocolAdapter.notifyDataSetChanged();
        }

        @Override
        public void onSyncError() {
            Logger.debug(TAG, "onSyncError");
            runOnUiThread(stopListRefreshTask);
        }

        @Override
        public void onSyncCanceled() {
            Logger.debug(TAG, "onSyncCanceled");
            runOnUiThread(stopListRefreshTask);
        }
    };

    /**
     * Created during construction on the main thread, so it posts to the main looper and the
     * invite loop runs there.
     */
    private final Handler tasksSchedulerHandler = new Handler();


    /**
     * Initialize the activity
     *
     * @param savedInstanceState The saved state of the activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timeline);

        setTitle(R.string.timeline);

        emptyTimeLine = (TextViewPlus) findViewById(R.id.emptyTimeLineMessage);
        emptyProtocol = (TextViewPlus) findViewById(R.id.emptyProtocolMessage);
        addEntryButton = (ImageButton) findViewById(R.id.addEntryButton);
        addEntryMenu = findViewById(R.id.addEntryMenu);
        protocolFilterButton = (ButtonPlus) findViewById(R.id.protocol_filter);
        // The filter is both the filter list's adapter and its click listener; protocolAdapter
        // receives the same object below, so choices made in the list reach it on applyFilter.
        protocolFilter = new ProtocolFilter(this);
        protocolFilterList = (ListView) findViewById(R.id.protocol_filter_list);
        protocolFilterList.setAdapter(protocolFilter);
        protocolFilterList.setOnItemClickListener(protocolFilter);

        boolean filter = getIntent().getBooleanExtra(EXTRA_FILTER, true);

        selector = new ChildSelector(this, ChildSelector.SMALL_ICONS_STYLE, (ViewGroup) findViewById(R.id.childSelector));
        selector.setCenterInParent(true);
        selector.setSelectionEnabled(true, filter);
        selector.setMultipleSelectionEnabled(true);
        selector.setTitleVisible(true);
        selector.setTitleField(ChildSelector.TITLE_FIELD_AGE);
        selector.updateLayout();
        // Each selection change goes to both adapters and the filter; an open filter list is
        // closed so the entry list is shown again.
        selector.setOnSelectionChangedListener(new ChildSelector.OnSelectionChangedListener() {
            @Override
            public void onSelectionChange(ChildSelector childSelector, List<Child> selectedChildren) {
                milestonesAdapter.setSelectedChildren(selectedChildren);
                protocolAdapter.setSelectedChildren(selectedChildren);
                protocolFilter.setChildren(selectedChildren);
                if (protocolFilterList.getVisibility() == View.VISIBLE) {
                    hideProtocolFilter();
                }
            }
        });

        // Both adapters are seeded with the selector's current selection before any tab is shown.
        milestonesAdapter = new MilestonesAdapter(this);
        milestonesAdapter.setSelectedChildren(selector.getSelectedChildren());

        // Re-evaluates the timeline's empty or filled layout on each data change, but only while
        // the timeline tab is selected, so changes on the hidden tab leave the visible views
        // alone.
        milestonesAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();

                if (tabBar.getSelectedIndex() == TAB_TIME_LINE) {
                    if (milestonesAdapter.isEmpty()) {
                        swipeContainerEmpty.setVisibility(View.VISIBLE);
                        swipeContainer.setVisibility(View.GONE);
                    } else {
                        swipeContainerEmpty.setVisibility(View.GONE);
                        swipeContainer.setVisibility(View.VISIBLE);
                        // A tab first shown empty has not given the list its adapter yet.
                        if (listView.getAdapter() != milestonesAdapter) showTimeLine();
                    }
                }
            }
        });

        protocolAdapter = new ProtocolAdapter(this);
        protocolAdapter.setFilter(protocolFilter);
        protocolAdapter.setSelectedChildren(selector.getSelectedChildren());

        // Same as the timeline observer for the protocol tab: an empty result shows emptyProtocol
        // and hides the filter button, and data attaches the adapter if needed.
        protocolAdapter.registerDataSetObserver(new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();

            if (tabBar.getSelectedIndex() == TAB_PROTOCOL) {
                if (protocolAdapter.isEmpty()) {
                    emptyProtocol.setVisibility(View.VISIBLE);
                    swipeContainer.setVisibility(View.GONE);
                    protocolFilterButton.setVisibility(View.GONE);
                } else {
                    emptyProtocol.setVisibility(View.GONE);
                    swipeContainer.setVisibility(View.VISIBLE);
                    protocolFilterButton.setVisibility(View.VISIBLE);
                    if (listView.getAdapter() != protocolAdapter) showProtocol();
                }
            }
        }
        });

        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipe_container);

        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Passes the shared listener; the spinner stays on until one of its three
                // callbacks runs stopListRefreshTask.
                DataSynchronizer.getInstance().doSync(dataSynchronizerListener);
            }
        });


        swipeContainerEmpty = (SwipeRefreshLayout) findViewById(R.id.swipe_container_empty);

        // Setup refresh listener which triggers new data loading
        swipeContainerEmpty.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                DataSynchronizer.getInstance().doSync(dataSynchronizerListener);
            }
        });

        // The scrolling cache is off and fast scroll is on for both tabs, since they share this
        // list.
        listView = (ListView) findViewById(R.id.listView);
        listView.setScrollingCacheEnabled(false);
        listView.setFastScrollEnabled(true);

        tabBar = (SegmentedRadioGroup) findViewById(R.id.tabBar);
        // Each tab change logs an analytics event and rebuilds the list; any index other than
        // TAB_TIME_LINE is treated as the protocol tab.
        tabBar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (tabBar.getSelectedIndex() == TAB_TIME_LINE)      {
                    Analytics.trackButtonEvent(TimelineActivity.this, "Diary [Timeline]");
                    showTimeLine();
                }   else    {
                    Analytics.trackButtonEvent(TimelineActivity.this, "Baby's data [Timeline]");
                    showProtocol();
                }
            }
        });

        // Kept open with its listener until onDestroy.
        realm = Realm.getInstance(getApplicationContext());
        // Runs on each Realm change: opens its own instance, enables the add button only when at
        // least one Child has deleted equal to 0.0, refreshes the partner switch, then closes that
        // instance.
        realmChangeListener = new RealmChangeListener() {
            @Override
            public void onChange() {
                Realm realm = Realm.getInstance(getApplicationContext());

                if (realm.where(Child.class).equalTo("deleted", 0.0).findAll().size() > 0)    {
                    addEntryButton.setEnabled(true);
                } else {
                    addEntryButton.setEnabled(false);
                }
                updatePartnerFilter();
                realm.close();
            }
        };
        realm.addChangeListener(realmChangeListener);

        // Same check once at startup, since the listener fires only on later changes.
        if (realm.where(Child.class).equalTo("deleted", 0.0).findAll().size() > 0)    {
            addEntryButton.setEnabled(true);
        } else {
            addEntryButton.setEnabled(false);
        }

        updatePartnerFilter();

        Analytics.trackScreenView(this, R.string.menu_timeline);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is removed from this instance before the instance is closed; both adapters
        // are closed after it.
        realm.removeChangeListener(realmChangeListener);
        realm.close();
        milestonesAdapter.close();
        protocolAdapter.close();
    }

    /**
     * Runs on every onStart until PREF_PRIVACY_ACCEPTED is true. The dialog cannot be cancelled,
     * and OK opens ChangedTermsOfUseActivity; this method never writes the flag itself.
     */
    private void checkTermsOfUse() {
        SharedPreferences pref = getSharedPreferences("mam", MODE_PRIVATE);
        boolean needToShow = !pref.getBoolean(PREF_PRIVACY_ACCEPTED, false);

        if (needToShow) {
            AlertDialog dialog = new AlertDialog.Builder(this).create();

            dialog.setTitle(R.string.menu_privacy);
            dialog.setMessage(getString(R.string.alert_termsofuse_text));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(TAG, "onAcceptPrivacy");

                    Intent intent = new Intent(TimelineActivity.this, ChangedTermsOfUseActivity.class);
                    startActivityWithCustomAnimation(intent);
                }
            });
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Looks up the first Partner whose state is 3 and shows the three-way switch only when one
     * exists, wiring its swipe and touch handling on first show.
     */
    private void updatePartnerFilter() {
        Realm realm = Realm.getInstance(this);
        Partner partner = realm.where(Partner.class).equalTo("state", 3).findFirst();
        realm.close();

        if (partner != null) {
            View partnerFilterGroup = findViewById(R.id.partnerFilterGroup);

            // Called on every Realm change, so a switch that is already visible keeps its state;
            // without this return each change would reset it to All and stack new listeners.
            if (partnerFilterGroup.getVisibility() == View.VISIBLE) {
                return;
            }
            partnerFilterGroup.setVisibility(View.VISIBLE);

            setPartnerFilterState(PartnerFilterState.All);

            // The detector on the track reports both swipes and raw touches; both paths end in
            // setPartnerFilterState.
            SwipeDetector swipeDetector = new SwipeDetector();
            findViewById(R.id.tswitch).setOnTouchListener(swipeDetector);

            final View ball = findViewById(R.id.ball);

            swipeDetector.setListener(new SwipeDetector.OnSwipeListener() {
                @Override
                public void onSwipe(SwipeDetector.Action action) {
                    // A left-to-right swipe moves one step toward Partner, right-to-left one step
                    // toward Yours, and a swipe past either end is ignored. From All (1), LR gives
                    // values()[2], which is Partner.
                    if (action == SwipeDetector.Action.LR && partnerFilterState.getValue() < PartnerFilterState.Partner.getValue()) {
                        setPartnerFilterState(PartnerFilterState.values()[partnerFilterState.getValue() + 1]);
                    } else if (action == SwipeDetector.Action.RL && partnerFilterState.getValue() > PartnerFilterState.Yours.getValue()) {
                        setPartnerFilterState(PartnerFilterState.values()[partnerFilterState.getValue() - 1]);
                    }
                }

                @Override
                public void onTouch(MotionEvent event) {
                    // The touch position picks the state directly: x divided by the ball width,
                    // rounded down, is used as the enum index. With a 40 px ball, a touch at x =
                    // 95 gives 2, which is Partner. A touch on the right edge or released off the
                    // switch takes the nearest end.
                    int index = (int)Math.floor(event.getX() / ball.getWidth());
                    setPartnerFilterState(PartnerFilterState.values()[Math.max(PartnerFilterState.Yours.getValue(), Math.min(PartnerFilterState.Partner.getValue(), index))]);
                }
            });
        }   else    {
            // INVISIBLE keeps the group's space in the layout. If a matching partner appears
            // later, the visibility check above passes again, so the filter resets to All and new
            // listeners are attached. Without the switch, the lists go back to All as well.
            findViewById(R.id.partnerFilterGroup).setVisibility(View.INVISIBLE);
            if (partnerFilterState != PartnerFilterState.All) setPartnerFilterState(PartnerFilterState.All);
        }
    }

    /**
     * Stores the state and applies it to both adapters: All clears uid and pid, Yours sets the uid
     * of the ParentUser found here, and Partner sets the partner's pid. The title text follows the
     * state, and the ball is then moved to match.
     */
    public void setPartnerFilterState(PartnerFilterState state) {
        partnerFilterState = state;

        Realm realm = Realm.getInstance(this);
        Partner partner = realm.where(Partner.class).equalTo("state", 3).findFirst();
        ParentUser user = realm.where(ParentUser.class).not().equalTo("token", "").findFirst();
        TextViewPlus partnerFilterTitle = (TextViewPlus) findViewById(R.id.partnerFilterTitle);

        switch (partnerFilterState) {
            case All:
                milestonesAdapter.setUid(0);
                milestonesAdapter.setPid(0);
                protocolAdapter.setUid(0);
                protocolAdapter.setPid(0);
                partnerFilterTitle.setText(R.string.entries_all);
                break;
            case Yours:
                milestonesAdapter.setUid(user.getUid());
                milestonesAdapter.setPid(0);
                protocolAdapter.setUid(user.getUid());
                protocolAdapter.setPid(0);
                partnerFilterTitle.setText(R.string.entries_yours);
                break;
            case Partner:
                milestonesAdapter.setUid(0);
                milestonesAdapter.setPid(partner.getPid());
                protocolAdapter.setUid(0);
                protocolAdapter.setPid(partner.getPid());
                partnerFilterTitle.setText(R.string.entries_partner);
                break;
        }
        // Closed only after uid and pid have been read out of the models.
        realm.close();

        View ball = findViewById(R.id.ball);
        // The margin uses the dimension resource, not the measured width used in onTouch. With a
        // 40 px ball, Partner (2) gives an 80 px left margin and Yours gives 0.
        int ballWidth = getResources().getDimensionPixelSize(R.dimen.tswitch_ball_size);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ballWidth, ballWidth);
        layoutParams.setMargins(partnerFilterState.getValue() * ballWidth, 0, 0, 0);
        ball.setLayoutParams(layoutParams);
    }

    /**
     * Called when the activity comes into foreground
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Assigned here rather than in onCreate; onPause relies on it.
        pref = getPreferences(MODE_PRIVATE);

        // An explicit tab extra wins; otherwise the saved tab is restored, and any saved value
        // other than TAB_TIME_LINE selects the protocol tab.
        if (getIntent().getIntExtra(EXTRA_ACTIVE_TAB, -1) == -1) {
            if (pref.getInt(PREF_ACTIVE_TAB, TAB_TIME_LINE) == TAB_TIME_LINE)   {
                tabBar.select(TAB_TIME_LINE);
            }   else {
                tabBar.select(TAB_PROTOCOL);
            }
        }   else    {
            tabBar.select(getIntent().getIntExtra(EXTRA_ACTIVE_TAB, TAB_TIME_LINE));
        }

        // onPause saves ids separated by commas with a trailing comma, such as "3,7,". The
        // tokenizer skips the empty tail and tokens that do not parse are ignored, so that string
        // selects children 3 and 7. With nothing saved, the loop does not run.
        String listOfSelectedChildren = pref.getString(PREF_SELECTED_CHILDREN, "");
        StringTokenizer tokenizer = new StringTokenizer(listOfSelectedChildren, ",");
        while(tokenizer.hasMoreTokens())    {
            try   {
                int id = Integer.parseInt(tokenizer.nextToken());
                // Ids are only added here; this loop never clears a child that is already
                // selected.
                selector.selectChild(id);
            } catch (NumberFormatException ignore) {
            }
        }

        // One layout update after all saved ids have been applied.
        selector.updateLayout();
    }

    @Override
    public boolean canCheckForInvites() {
        // Always false in this activity; invite checks here come from the partnerStatusCheckTask
        // loop started in onStart.
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onPause sets the task to null, so it is rebuilt on each start. Running it directly
        // checks once now, and each run posts itself again 60000 ms later until onPause removes
        // the pending post.
        if (partnerStatusCheckTask == null) {
            partnerStatusCheckTask = new Runnable() {
                public void run() {
                    new CheckInvitesTask().execute(0);
                    tasksSchedulerHandler.postDelayed(partnerStatusCheckTask, 60000L);
                }
            };

        }

        partnerStatusCheckTask.run();

        // Because this runs on every start, the terms dialog reappears after each start while the
        // flag stays false.
        checkTermsOfUse();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the tab index and the selected child ids, each followed by a comma; children 3 and
        // 7 give "3,7,", the form onResume parses back.
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(PREF_ACTIVE_TAB, tabBar.getSelectedIndex());

        StringBuilder prefBuilder = new StringBuilder();
        for (int i = 0; i < selector.getSelectedChildren().size(); i++) {
          prefBuilder.append(selector.getSelectedChildren().get(i).getId());
          prefBuilder.append(",");
        }
        editor.putString(PREF_SELECTED_CHILDREN, prefBuilder.toString());

        // apply writes in the background, so pausing does not wait on storage.
        editor.apply();

        // Removes the pending run and clears the task so onStart builds a new one; without this
        // the loop would keep posting after the activity is paused.
        if (partnerStatusCheckTask != null && tasksSchedulerHandler != null) {
            tasksSchedulerHandler.removeCallbacks(partnerStatusCheckTask);
            partnerStatusCheckTask = null;
        }
    }

    /**
     * Hides every protocol-only view, including an open filter list, then shows either the empty
     * refresh container or the list. The milestones adapter is attached only when it is not empty;
     * the observer in onCreate attaches it later when data arrives.
     */
    protected void showTimeLine() {
        emptyProtocol.setVisibility(View.GONE);

        protocolFilterButton.setVisibility(View.GONE);
        protocolFilterButton.setEnabled(true);
        protocolFilterList.setVisibility(View.GONE);
        findViewById(R.id.protocol_filter_apply).setVisibility(View.GONE);

        if (milestonesAdapter.isEmpty()) {
            swipeContainerEmpty.setVisibility(View.VISIBLE);
            swipeContainer.setVisibility(View.GONE);
        }    else    {
            swipeContainerEmpty.setVisibility(View.GONE);
            swipeContainer.setVisibility(View.VISIBLE);
            listView.setDividerHeight(0);
            listView.setAdapter(milestonesAdapter);
            listView.setOnItemClickListener(milestonesAdapter);
            listView.setOnScrollListener(milestonesAdapter);

            milestonesAdapter.notifyDataSetChanged();
        }
    }


    /**
     * The filter button is shown first and hidden again if the list is empty. This tab never uses
     * swipeContainerEmpty; the empty case shows emptyProtocol instead.
     */
    protected void showProtocol() {
        swipeContainerEmpty.setVisibility(View.GONE);
        protocolFilterButton.setVisibility(View.VISIBLE);

        if (protocolAdapter.isEmpty()) {
            swipeContainer.setVisibility(View.GONE);
            emptyProtocol.setVisibility(View.VISIBLE);
            protocolFilterButton.setVisibility(View.GONE);
        }    else    {
            // 5 dp converted to pixels for the screen density; at density 2.0 this gives 10 px
            // between protocol rows.
            int paddingInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
            listView.setDividerHeight(paddingInPixels);
            listView.setAdapter(protocolAdapter);
            listView.setOnItemClickListener(protocolAdapter);
            listView.setOnScrollListener(protocolAdapter);

            swipeContainer.setVisibility(View.VISIBLE);
            emptyProtocol.setVisibility(View.GONE);

            protocolAdapter.notifyDataSetChanged();
            protocolFilterButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLeftButtonClick(View v) {
        // The header's left button acts as Cancel for two panels: it closes an open filter list,
        // otherwise the add-entry menu.
        if (protocolFilterList.getVisibility() == View.VISIBLE) {
            hideProtocolFilter();
        }  else    {
            onAddEntryCancel(v);
        }
    }

    /**
     * Shows the add-entry menu; onAddEntryCancel undoes the header changes made here.
     */
    public void onAddEntry(View v) {
        addEntryMenu.setVisibility(View.VISIBLE);
        setLeftButtonTitle(R.string.btn_cancel);
        hideMenuButton();
    }

    /**
     * Each add method collects the selected child ids, closes the menu first, then opens its
     * screen with the ids under "Children". Here EditMilestoneActivity receives -1 as the
     * milestone kind.
     */
    public void onAddEntryAdventure(View v) {
        ArrayList<Integer> childrenIds = new ArrayList<>();

        for(Child child: selector.getSelectedChildren())  {
            childrenIds.add(child.getId());
        }

        onAddEntryCancel(null);

        Intent intent = new Intent(this, EditMilestoneActivity.class);
        intent.putExtra("milestone kind", -1);
        intent.putIntegerArrayListExtra("Children", childrenIds);
        startActivityWithCustomAnimation(intent, R.anim.slide_in_top, R.anim.slide_out_bottom);
    }

    /**
     * Opens AddEntryMenuActivity with the protocol entry type and the selected ids.
     */
    public void onAddEntryProtocol(View v) {
        ArrayList<Integer> childrenIds = new ArrayList<>();

        for(Child child: selector.getSelectedChildren())  {
            childrenIds.add(child.getId());
        }

        onAddEntryCancel(null);

        Intent intent = new Intent(this, AddEntryMenuActivity.class);
        intent.putExtra("entry type", AddEntryMenuActivity.ENTRY_TYPE_PROTOCOL);
        intent.putIntegerArrayListExtra("Children", childrenIds);
        startActivityWithCustomAnimation(intent, R.anim.slide_in_top, R.anim.slide_out_bottom);
    }

    /**
     * Sends the same entry type and extras as onAddEntryProtocol.
     */
    public void onAddEntryRecord(View v) {
        ArrayList<Integer> childrenIds = new ArrayList<>();

        for(Child child: selector.getSelectedChildren())  {
            childrenIds.add(child.getId());
        }

        onAddEntryCancel(null);

        Intent intent = new Intent(this, AddEntryMenuActivity.class);
        intent.putExtra("entry type", AddEntryMenuActivity.ENTRY_TYPE_PROTOCOL);
        intent.putIntegerArrayListExtra("Children", childrenIds);
        startActivityWithCustomAnimation(intent, R.anim.slide_in_top, R.anim.slide_out_bottom);
    }

    /**
     * Opens AddEntryMenuActivity with ENTRY_TYPE_MILESTONE and the selected ids.
     */
    public void onAddEntryMilestone(View v) {
        ArrayList<Integer> childrenIds = new ArrayList<>();

        for(Child child: selector.getSelectedChildren())  {
            childrenIds.add(child.getId());
        }

        onAddEntryCancel(null);

        Intent intent = new Intent(this, AddEntryMenuActivity.class);
        intent.putExtra("entry type", AddEntryMenuActivity.ENTRY_TYPE_MILESTONE);
        intent.putIntegerArrayListExtra("Children", childrenIds);
        startActivityWithCustomAnimation(intent, R.anim.slide_in_top, R.anim.slide_out_bottom);
    }

    /**
     * Uses INVISIBLE rather than GONE, so the menu keeps its layout space, and restores both
     * header buttons. The view argument is unused, which lets the add methods pass null.
     */
    public void onAddEntryCancel(View v) {
        addEntryMenu.setVisibility(View.INVISIBLE);
        setRightButtonTitle(HEADER_MENU_BUTTON);
        setLeftButtonTitle(HEADER_ICON_BUTTON);
    }

    /**
     * Closes the filter list without applying it: the adapter is not told to re-filter and the
     * button text stays unchanged.
     */
    public void hideProtocolFilter() {
        protocolFilterButton.setEnabled(true);
        protocolFilterList.setVisibility(View.GONE);

        findViewById(R.id.protocol_filter_apply).setVisibility(View.GONE);
        swipeContainer.setVisibility(View.VISIBLE);

        setLeftButtonTitle(HEADER_ICON_BUTTON);
    }

    /**
     * Replaces the entry list with the filter list and disables the button so it cannot be opened
     * twice. The left header button becomes Cancel, which onLeftButtonClick routes to
     * hideProtocolFilter.
     */
    public void onShowProtocolFilter(View v) {
        protocolFilterButton.setEnabled(false);
        protocolFilterList.setVisibility(View.VISIBLE);

        findViewById(R.id.protocol_filter_apply).setVisibility(View.VISIBLE);
        swipeContainer.setVisibility(View.GONE);

        setLeftButtonTitle(R.string.btn_cancel);
    }

    /**
     * Closes the filter list, labels the button by isFilterEnabled, then has the adapter apply the
     * filter before the entry list is shown again.
     */
    public void onApplyProtocolFilter(View v) {
        protocolFilterButton.setEnabled(true);
        protocolFilterList.setVisibility(View.GONE);

        findViewById(R.id.protocol_filter_apply).setVisibility(View.GONE);

        if (protocolFilter.isFilterEnabled()) {
            protocolFilterButton.setText(R.string.entries_filter_active);
        } else {
            protocolFilterButton.setText(R.string.entries_filter_inactive);
        }

        protocolAdapter.applyFilter();
        swipeContainer.setVisibility(View.VISIBLE);
    }
}
