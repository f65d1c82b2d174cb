/*
 * Drives the timeline and the screens it opens under Robolectric, against the backend the tests
 * reach through MBClient. Each test first writes rows straight into the Realm store, shaped as the
 * app's editors would, using the child, milestone, adventure and note helpers. Where server ids,
 * steps or partner data are needed, it runs a DataSynchronizer sync. Then it starts an activity,
 * acts on it with taps, drags and pulls, and reads the rows back through the list adapter. setUp
 * must run resetApp before logIn so the fresh user row survives. The realm field, user and uid are
 * shared by all helpers of one test.
 */
package com.solnodor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.solnodor.Helpers.BitmapHelper;
import com.solnodor.Network.DataSynchronizer;
import com.solnodor.Network.MBClient;
import com.solnodor.Network.Model.Adventure;
import com.solnodor.Network.Model.AdventureGroup;
import com.solnodor.Network.Model.AdventureRepository;
import com.solnodor.Network.Model.Child;
import com.solnodor.Network.Model.ChildRepository;
import com.solnodor.Network.Model.Image;
import com.solnodor.Network.Model.Milestone;
import com.solnodor.Network.Model.MilestoneRepository;
import com.solnodor.Network.Model.Note;
import com.solnodor.Network.Model.NoteRepository;
import com.solnodor.Network.Model.ParentUser;
import com.solnodor.Network.Model.ParentUserResult;
import com.solnodor.Network.Model.Partner;
import com.solnodor.Network.Model.PartnerResult;
import com.solnodor.Network.Model.SimpleResult;
import com.solnodor.Network.Model.Step;
import com.solnodor.Network.Model.StepKind;
import com.solnodor.Timeline.MilestoneDetailsActivity;
import com.solnodor.Timeline.ProtocolDetailsActivity;
import com.solnodor.Timeline.TimelineActivity;
import com.solnodor.Timeline.TimelinePhotosViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import backend.BackendServer;
import backend.Store;
import io.realm.Realm;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static com.solnodor.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The timeline: diary and protocol tabs, children, filters, refresh, details, photos, deleting, steps, trivia. */
@RunWith(RobolectricTestRunner.class)
public class TimelineTest {
    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86400000.
     */
    private static final long DAY = 86400000L;
    /**
     * Opened when the test instance is built, before setUp; resetApp only empties rows, so this
     * handle stays usable.
     */
    private final Realm realm = Realm.getInstance(RuntimeEnvironment.getApplication());
    private ParentUser user;
    /**
     * The logged-in user's numeric id, written into every child, milestone and adventure so they
     * belong to this account.
     */
    private int uid;

    @Before
    public void setUp() throws Exception {
        resetApp();
        user = logIn("Tess", "secret1");
        // The backend returns the uid as a string; a non-numeric uid would fail here with
        // NumberFormatException.
        uid = Integer.parseInt(user.getUid());
    }

    private static Date daysAgo(double days) {
        // Fractional days are allowed: 0.5 gives 43200000 ms before now. The cast truncates any
        // sub-millisecond part.
        return new Date(System.currentTimeMillis() - (long) (days * DAY));
    }

    /** A child as the add-child wizard stores it. */
    private Child child(String name, int daysOld) {
        realm.beginTransaction();
        Child c = realm.createObject(Child.class);
        // The id comes from the repository's own sequence, so later children get distinct ids
        // within this transaction-per-child pattern.
        c.setId(new ChildRepository(realm).getNextPrimaryID());
        c.setName(name);
        c.setKind("m");
        // Zero marks a live row; the deletion test expects a non-zero value once an entry is
        // removed.
        c.setDeleted(0d);
        c.setBirth(daysAgo(daysOld));
        // pid links the child to the logged-in account, and note() later copies it into the note's
        // uid.
        c.setPid(uid);
        c.setModified(new Date());
        realm.commitTransaction();
        return c;
    }

    /** A milestone as the milestone editor creates it, with its photos saved as the editor saves them. */
    private Milestone milestone(Child c, int kind, double daysAgo, String comment, int photos) {
        realm.beginTransaction();
        Milestone m = realm.createObject(Milestone.class);
        m.setId(new MilestoneRepository(RuntimeEnvironment.getApplication()).getNextPrimaryID());
        m.setKind(kind);
        m.setChildID(c.getId());
        m.setUid(uid);
        m.setTs(daysAgo(daysAgo));
        // Copies whatever cid the child has now; before a sync it is still zero, which is why
        // later tests wait for getCid() != 0.
        m.setCid(c.getCid());
        m.setDeleted(0.0);
        m.setModified(new Date());
        m.setContent(null, comment);
        for (int i = 0; i < photos; i++) {
            Image image = realm.createObject(Image.class);
            // The new image already exists with a default id of 0, so max() always has a row and
            // is never null. The first photo on an empty table gets 0 + 1 = 1, and the second gets
            // 2.
            int iid = realm.where(Image.class).findAll().max("id").intValue() + 1;
            Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            // The returned path is stored on the image, and the thumbnail is saved from the same
            // bitmap, keyed by that path.
            String path = BitmapHelper.saveMilestonePicture(bitmap, RuntimeEnvironment.getApplication(), iid);
            image.setId(iid);
            image.setLocalFilePath(path);
            image.setThumbnailPath(BitmapHelper.saveThumbnail(bitmap, RuntimeEnvironment.getApplication(), path));
            image.setDeleted(0D);
            m.getImages().add(image);
        }
        realm.commitTransaction();
        return m;
    }

    /** An adventure (a group with one adventure per child) as the editor creates it. */
    private AdventureGroup adventure(String title, double daysAgo, Child... kids) {
        // Built before the transaction begins and used for both the group's and each adventure's
        // id sequence.
        AdventureRepository repo = new AdventureRepository(RuntimeEnvironment.getApplication());
        realm.beginTransaction();
        AdventureGroup group = realm.createObject(AdventureGroup.class);
        // Groups and adventures draw from separate sequences, so a group id may equal one of its
        // adventures' ids.
        group.setId(repo.getNextGroupPrimaryID());
        group.setTimestamp(daysAgo(daysAgo));
        for (Child kid : kids) {
            Adventure adv = realm.createObject(Adventure.class);
            adv.setId(repo.getNextPrimaryID());
            adv.setTimestamp(daysAgo(daysAgo));
            adv.setChildID(kid.getId());
            adv.setCid(kid.getCid());
            adv.setUid(uid);
            adv.setDeleted(0.0);
            adv.setModified(new Date());
            // The JSON is assembled by concatenation, so a title must not contain a quote or
            // backslash. The details test expects the text "We saw <title>" to appear as the
            // entry's comment.
            adv.setCont("{\"title\":\"" + title + "\",\"text\":\"We saw " + title + "\"}");
            group.getAdventures().add(adv);
            // Each child is recorded on the group as well; the timeline test relies on this to
            // show one picture per child.
            group.getChildren().add(kid);
        }
        realm.commitTransaction();
        return group;
    }

    /** A protocol note as the protocol editor creates it. */
    private Note note(Child c, int kind, double daysAgo, String cont) {
        realm.beginTransaction();
        Note n = realm.createObject(Note.class);
        n.setCont(cont);
        n.setId(new NoteRepository(RuntimeEnvironment.getApplication()).getNextPrimaryID());
        n.setChildID(c.getId());
        // The note's author is the child's parent, which child() set to the logged-in uid.
        n.setUid(c.getPid());
        n.setTs(daysAgo(daysAgo));
        n.setCid(c.getCid());
        n.setKind(kind);
        n.setModified(new Date());
        realm.commitTransaction();
        return n;
    }

    /** A sync with the server as the app starts one (again if one was running); then waits until the condition holds. */
    private static void sync(Callable<Boolean> done) {
        // 0 means waiting for this round, 1 means the sync ended (success or error alike), and 2
        // means it was cancelled and must be started again.
        AtomicInteger state = new AtomicInteger();
        do {
            state.set(0);
            // resetApp cleared the singleton, so the first call in a test builds a fresh
            // synchronizer.
            DataSynchronizer.getInstance().doSync(new DataSynchronizer.DataSynchronizerListener() {
                public void onSyncSuccess() {
                    state.set(1);
                }

                public void onSyncError() {
                    state.set(1);
                }

                public void onSyncCanceled() {
                    state.set(2);
                }
            });
            // The looper has to run, because the listener is called back on the main thread.
            waitFor(() -> state.get() != 0);
        } while (state.get() == 2);
        // A finished sync may still leave work behind, such as saves of fetched rows, so the
        // caller's condition is polled separately.
        waitFor(done);
    }

    /** Answer of one of the app's asynchronous backend calls. */
    @SuppressWarnings("unchecked")
    private static <T> T await(Consumer<Callback<T>> call) {
        // Typed as Object so one slot can hold either the answer or the RetrofitError, and a
        // single wait covers both outcomes.
        AtomicReference<Object> result = new AtomicReference<>();
        call.accept(new Callback<T>() {
            public void success(T t, Response response) {
                result.set(t);
            }

            public void failure(RetrofitError error) {
                result.set(error);
            }
        });
        waitFor(() -> result.get() != null);
        // A failure fails the test with the error's text rather than returning the error object as
        // a T.
        assertFalse(String.valueOf(result.get()), result.get() instanceof RetrofitError);
        return (T) result.get();
    }

    private static ListView list(TimelineActivity activity) {
        return (ListView) activity.findViewById(R.id.listView);
    }

    /** Row i as the timeline's list draws it. */
    private static View row(TimelineActivity activity, int i) {
        // A null convertView makes the adapter inflate a new row, so the result reflects the
        // current data and not a recycled on-screen view.
        return list(activity).getAdapter().getView(i, null, list(activity));
    }

    /** The titles of the rows the timeline shows (none while the list is hidden or has no adapter). */
    private static List<String> rows(TimelineActivity activity) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = list(activity).getAdapter();
        // The list counts as empty whenever its swipe container is hidden, even if the adapter
        // still has items. This is how the empty-state layouts are detected.
        if (activity.findViewById(R.id.swipe_container).getVisibility() == View.VISIBLE && adapter != null)
            for (int i = 0; i < adapter.getCount(); i++)
                titles.add(text(row(activity, i), R.id.title));
        return titles;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void tab(TimelineActivity activity, int index) {
        ((RadioGroup) activity.findViewById(R.id.tabBar)).getChildAt(index).performClick();
        idle();
    }

    /** Taps the picture of the i-th child in the child selector. */
    private static void tapChild(TimelineActivity activity, int i) {
        ((ViewGroup) activity.findViewById(R.id.childSelector)).getChildAt(i).findViewById(R.id.button).performClick();
        idle();
    }

    /** Taps the i-th row of a list, as the list reports a tap. */
    private static void tapRow(ListView list, int i) {
        idle();
        // getChildAt takes an on-screen index, hence the shift by the first visible position. Row
        // i must be visible or the view passed is null.
        list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger moved over the view from (x0, y0) to (x1, y1). */
    private static void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        // All events share one downTime; event times advance so the view sees a real gesture with
        // a measurable speed.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x1, y1, 0));
        // Advances the looper clock one second, so flings, settle animations and delayed callbacks
        // posted by the gesture run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Swipes row i of the list to the left, which reveals its delete button. */
    private static void swipeOpen(ListView list, int i) {
        idle();
        View row = list.getChildAt(i - list.getFirstVisiblePosition());
        // From 10 px inside the right edge to 10 px from the left, with a 5 px vertical drift so
        // the gesture stays mostly horizontal.
        drag(list, list.getWidth() - 10, row.getTop() + 20, 10, row.getTop() + 25);
        View delete = row.findViewById(R.id.delete);
        // The swipe layer's left goes negative as the row slides; the button counts as revealed
        // once its right edge plus that offset fits within the list width.
        assertTrue("delete not revealed", delete.getRight() + row.findViewById(R.id.swipe).getLeft() <= list.getWidth());
    }

    /**
     * Pulls the list down. Robolectric steps the spinner's settling animation but does not report
     * its end to the view, which is where SwipeRefreshLayout calls its listener; that call is made
     * here once the pull has set the spinner refreshing.
     */
    private static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        // A straight pull from y 20 to 700 down the middle, long enough for the layout to start
        // refreshing.
        drag(layout, layout.getWidth() / 2f, 20, layout.getWidth() / 2f, 700);
        assertTrue("the pull did not start a refresh", layout.isRefreshing());
        // The listener is private, so reflection reaches it to make the onRefresh call the
        // animation end would have made.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    @Test
    public void theTimelineShowsTheChosenChildrensEntriesAndStepsNewestFirst() {
        Child ann = child("Ann", 10), ben = child("Ben", 400);
        milestone(ann, 1, 4, "smiled", 2);
        milestone(ben, 2, 6, "a tooth", 0);
        adventure("Zoo", 1, ann, ben);
        note(ann, 2, 0.5, "{\"urine\":1,\"comment\":\"\"}");
        // The expected rows include a step, which only the server supplies, so the test waits
        // until a step row exists.
        sync(() -> realm.where(Step.class).findAll().size() > 0);

        TimelineActivity activity = start(TimelineActivity.class);
        // The note, though newest, belongs to the protocol tab. The adventure (1 day ago) precedes
        // the smile (4 days) and the tooth (6 days).
        assertEquals(Arrays.asList("Zoo", "Ann is one week old.", "First smile", "First tooth"), rows(activity));
        // the adventure of two children shows their two pictures only
        View zoo = row(activity, 0);
        assertEquals(View.VISIBLE, zoo.findViewById(R.id.child_2).getVisibility());
        assertEquals(View.INVISIBLE, zoo.findViewById(R.id.child_3).getVisibility());
        // only the second of two photos keeps a gap to the one before it
        ViewGroup photos = (ViewGroup) row(activity, 2).findViewById(R.id.photos);
        assertEquals(0, ((ViewGroup.MarginLayoutParams) photos.getChildAt(0).getLayoutParams()).leftMargin);
        assertNotEquals(0, ((ViewGroup.MarginLayoutParams) photos.getChildAt(1).getLayoutParams()).leftMargin);
    }

    @Test
    public void theProtocolShowsTheNotesOfTheChosenChildrenOnly() {
        Child ann = child("Ann", 200);
        child("Ben", 200);
        child("Cat", 300);
        Child dan = child("Dan", 400);
        note(ann, 0, 2, "{\"height\":\"50\",\"weight\":\"3450\",\"head\":\"35\",\"comment\":\"\"}");
        note(ann, 2, 1, "{\"urine\":1,\"defecation\":0,\"comment\":\"\"}");
        note(dan, 4, 0.5, "{\"kindofmeal\":1,\"comment\":\"\"}");

        TimelineActivity activity = start(TimelineActivity.class);
        // up to three children can be chosen: Dan, the fourth, is not offered, and his note does not show
        assertEquals(3, ((ViewGroup) activity.findViewById(R.id.childSelector)).getChildCount());
        tab(activity, 1);
        // Ann's Nappy note (1 day ago) comes before her Measurements (2 days); Dan's meal note is
        // absent.
        assertEquals(Arrays.asList("Nappy", "Measurements"), rows(activity));
        // The stored weight "3450" is shown as 3450 / 1000 = "3.45".
        assertEquals("3.45", text(row(activity, 1), R.id.value_2));
    }

    @Test
    public void choosingChildrenChangesBothLists() {
        Child ann = child("Ann", 200), ben = child("Ben", 200);
        milestone(ann, 1, 2, "", 0);
        milestone(ben, 2, 3, "", 0);
        note(ann, 2, 1, "{\"comment\":\"\"}");
        note(ben, 0, 2, "{\"comment\":\"\"}");

        // The controller is kept so the test can pause and resume the same activity instance.
        ActivityController<TimelineActivity> screen = Robolectric.buildActivity(TimelineActivity.class).setup();
        TimelineActivity activity = screen.get();
        assertEquals(Arrays.asList("First smile", "First tooth"), rows(activity));
        // Tapping the first child removes Ann, so only Ben's tooth remains.
        tapChild(activity, 0);
        assertEquals(Collections.singletonList("First tooth"), rows(activity));
        // leaving and coming back keeps the choice (the saved children are restored on resume)
        screen.pause().resume();
        idle();
        assertEquals(Collections.singletonList("First tooth"), rows(activity));
        tab(activity, 1);
        assertEquals(Collections.singletonList("Measurements"), rows(activity));
        // Ann is tapped again, which adds her back, so her Nappy note rejoins Ben's Measurements.
        tapChild(activity, 0);
        assertEquals(Arrays.asList("Nappy", "Measurements"), rows(activity));
    }

    @Test
    public void theAuthorFilterShowsYoursAllOrThePartnersOnceAPartnerIsLinked() {
        Child ann = child("Ann", 200);
        note(ann, 2, 2, "{\"comment\":\"\"}");
        // Server ids are needed: the partner writes to the child's cid, and the local note must
        // have its nid before the lists are compared.
        sync(() -> ann.getCid() != 0 && realm.where(Note.class).findFirst().getNid() != 0);
        // the partner invites me, I accept, and the partner writes a note for Ann on the server
        String partnerEmail = newEmail("Pat");
        ParentUserResult account = register("Pat", partnerEmail, "secret2");
        ParentUser partner = new ParentUser();
        partner.setUid(account.getUid());
        partner.setToken(account.getTo());
        // The partner invites this user by e-mail, using Pat's token; the answer must not be an
        // error.
        TimelineTest.<PartnerResult>await(cb -> new MBClient(partner).invitePartner("Tess", user.getEmail(), cb));
        // This user accepts, naming the partner by the uid parsed from the registration result.
        TimelineTest.<SimpleResult>await(cb -> new MBClient(user).acceptPartner(Integer.parseInt(account.getUid()), cb));
        // Called with no callback, so nothing waits here; the next sync's condition waits for this
        // kind 4 note to arrive locally.
        new MBClient(partner).addNote(ann.getCid(), 4, "{\"kindofmeal\":1,\"comment\":\"\"}", System.currentTimeMillis() / 1000 - 3600, null, null);
        // The sync is repeated until both the linked partner row (state 3) and the partner's note
        // are stored.
        sync(() -> realm.where(Partner.class).equalTo("state", 3).findFirst() != null && realm.where(Note.class).equalTo("kind", 4).findFirst() != null);

        TimelineActivity activity = start(TimelineActivity.class);
        tab(activity, 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.partnerFilterGroup).getVisibility());
        // The partner's meal, one hour old, comes before this user's Nappy note from 2 days ago.
        assertEquals(Arrays.asList("Meal", "Nappy"), rows(activity));
        View toggle = activity.findViewById(R.id.tswitch);
        // A drag with no movement acts as a tap at the switch's left end, which picks the user's
        // own entries.
        drag(toggle, 5, 5, 5, 5);
        assertEquals(activity.getString(R.string.entries_yours), text(activity.getWindow().getDecorView(), R.id.partnerFilterTitle));
        assertEquals(Collections.singletonList("Nappy"), rows(activity));
        // A tap near the right end picks the partner's entries, leaving only the meal.
        drag(toggle, toggle.getWidth() - 5, 5, toggle.getWidth() - 5, 5);
        assertEquals(Collections.singletonList("Meal"), rows(activity));
        drag(toggle, toggle.getWidth(), 5, toggle.getWidth(), 5); // the switch's very edge
        assertEquals(Collections.singletonList("Meal"), rows(activity));
        // A drag from right to left returns the switch to showing everyone's entries.
        drag(toggle, toggle.getWidth() - 5, 5, 5, 5);
        assertEquals(Arrays.asList("Meal", "Nappy"), rows(activity));

        // with the partner's filter on, the partner ends the link: the app learns it within a minute
        drag(toggle, toggle.getWidth() - 5, 5, toggle.getWidth() - 5, 5);
        // Fire-and-forget; the app only finds out through its own polling.
        new MBClient(partner).rejectPartner(uid);
        // Moves the looper clock past 60 s, so tasks the timeline posted with up to a minute's
        // delay get to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        waitFor(() -> activity.findViewById(R.id.partnerFilterGroup).getVisibility() != View.VISIBLE);
        // With the link gone, the filter no longer applies and both notes show again.
        assertEquals(Arrays.asList("Meal", "Nappy"), rows(activity));
    }

    @Test
    public void withNoChildChosenBothListsStayEmpty() {
        Child ann = child("Ann", 200);
        milestone(ann, 1, 2, "", 0);
        note(ann, 2, 1, "{\"comment\":\"\"}");
        TimelineActivity activity = start(TimelineActivity.class);
        // Deselects the only child, leaving no child chosen.
        tapChild(activity, 0);
        note(ann, 0, 3, "{\"comment\":\"\"}"); // any later write, e.g. by a sync
        // Lets the store's change listener refresh the lists after the new write.
        idle();
        assertEquals(Collections.emptyList(), rows(activity));
        tab(activity, 1);
        assertEquals(Collections.emptyList(), rows(activity));
    }

    @Test
    public void theKindFilterTogglesTheTappedKindAfterTheChildrenChanged() {
        Child ann = child("Ann", 200), ben = child("Ben", 200);
        note(ann, 2, 1, "{\"comment\":\"\"}");
        note(ann, 5, 2, "{\"comment\":\"\"}");
        note(ben, 0, 3, "{\"comment\":\"\"}");

        TimelineActivity activity = start(TimelineActivity.class);
        tab(activity, 1);
        assertEquals(Arrays.asList("Nappy", "Sleep", "Measurements"), rows(activity));
        // Deselects Ben, so his Measurements note drops out of the list and out of the kinds the
        // filter offers.
        tapChild(activity, 1);
        click(activity, R.id.protocol_filter);
        ListView kinds = (ListView) activity.findViewById(R.id.protocol_filter_list);
        // Only Ann's two kinds, Nappy and Sleep, are offered.
        assertEquals(2, kinds.getCount());
        tapRow(kinds, 1);
        // Row 1 keeps its title after the tap; the filter list shows the tapped kind in its own
        // row.
        assertEquals("Sleep", text(kinds.getChildAt(1), R.id.title));
        click(activity, R.id.protocol_filter_apply);
        // After apply only Sleep rows remain, and the button text changes to the active-filter
        // label.
        assertEquals(Collections.singletonList("Sleep"), rows(activity));
        assertEquals(activity.getString(R.string.entries_filter_active), text(activity.getWindow().getDecorView(), R.id.protocol_filter));
    }

    @Test
    public void pullToRefreshShowsWhatCameFromTheServer() throws Exception {
        Child ann = child("Ann", 200);
        sync(() -> ann.getCid() != 0);
        TimelineActivity activity = start(TimelineActivity.class);
        // The timeline shows its empty container, not the list, when it has no rows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.swipe_container_empty).getVisibility());

        // a milestone added on the server for this account, e.g. from another phone
        MBClient phone = new MBClient(user);
        // The timestamp is in seconds, one minute ago; the test expects kind 3 to show as "Sitting
        // up".
        phone.addMilestone(ann.getCid(), System.currentTimeMillis() / 1000 - 60, 3, null, null, "sat up");
        SwipeRefreshLayout empty = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container_empty);
        // The pull goes to the empty container because it is the one visible while the list is
        // hidden.
        pullToRefresh(empty);
        // Waits for both the spinner to stop and the milestone to be stored, since either can come
        // first.
        waitFor(() -> !empty.isRefreshing() && realm.where(Milestone.class).findFirst() != null);
        assertEquals(Collections.singletonList("Sitting up"), rows(activity));

        // a note comes in while the user turns to the (empty) protocol tab
        phone.addNote(ann.getCid(), 2, "{\"comment\":\"\"}", System.currentTimeMillis() / 1000 - 60, null, null);
        // The refresh is started from the diary tab, and the tab switch follows before it
        // completes.
        pullToRefresh((SwipeRefreshLayout) activity.findViewById(R.id.swipe_container));
        tab(activity, 1);
        // The protocol list must pick up the note once the sync stores it, even though it was
        // empty when the tab opened.
        waitFor(() -> realm.where(Note.class).findFirst() != null && rows(activity).size() > 0);
        assertEquals(Collections.singletonList("Nappy"), rows(activity));
    }

    @Test
    public void entriesAndNotesOpenTheirDetails() throws Exception {
        Child ann = child("Ann", 200);
        milestone(ann, 1, 2, "smiled at me", 0);
        adventure("Zoo", 1, ann);
        note(ann, 0, 1, "{\"height\":\"50\",\"weight\":\"3450\",\"head\":\"35\",\"comment\":\"growing\"}");
        TimelineActivity activity = start(TimelineActivity.class);

        // Row 1 is the milestone, 2 days old, below the adventure from 1 day ago.
        tapRow(list(activity), 1);
        // follow builds the started activity from the captured intent, as Android would.
        MilestoneDetailsActivity details = follow(nextStarted(activity, MilestoneDetailsActivity.class));
        assertEquals("First smile", text(details.getWindow().getDecorView(), R.id.title));
        assertEquals("smiled at me", text(details.getWindow().getDecorView(), R.id.comments));
        // The adventure opens the same details screen, showing its JSON title and text.
        tapRow(list(activity), 0);
        details = follow(nextStarted(activity, MilestoneDetailsActivity.class));
        assertEquals("Zoo", text(details.getWindow().getDecorView(), R.id.title));
        assertEquals("We saw Zoo", text(details.getWindow().getDecorView(), R.id.comments));

        tab(activity, 1);
        tapRow(list(activity), 0);
        // Protocol notes open their own details screen with the note's values.
        ProtocolDetailsActivity note = follow(nextStarted(activity, ProtocolDetailsActivity.class));
        View screen = note.getWindow().getDecorView();
        assertEquals("Measurements", text(screen, R.id.title));
        assertEquals("50", text(screen, R.id.value_1));
        assertEquals("growing", text(screen, R.id.comments));
    }

    @Test
    public void anEntrysPhotosShowFullSize() throws Exception {
        Milestone smile = milestone(child("Ann", 200), 1, 2, "", 2);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MilestoneDetailsActivity.class);
        intent.putExtra("Kind", 1);
        // The details screen is opened directly, with the kind and the local id passed under these
        // keys.
        intent.putExtra("Milestone ID", smile.getId());
        MilestoneDetailsActivity details = start(MilestoneDetailsActivity.class, intent);
        ViewGroup thumbs = (ViewGroup) details.findViewById(R.id.photos);
        assertEquals(2, thumbs.getChildCount());
        thumbs.getChildAt(0).performClick();

        TimelinePhotosViewActivity photos = follow(nextStarted(details, TimelinePhotosViewActivity.class));
        ViewPager pager = (ViewPager) photos.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        // The full-size image loads in the background, so the looper is run until the view has a
        // drawable.
        waitFor(() -> ((ImageView) pager.findViewById(R.id.detailImage)).getDrawable() != null);
    }

    @Test
    public void swipingAnEntryDeletesItAndTheNextSyncTellsTheServer() throws Exception {
        Child ann = child("Ann", 200);
        Milestone smile = milestone(ann, 1, 2, "", 0);
        Note nappy = note(ann, 2, 1, "{\"comment\":\"\"}");
        // The server ids are kept to find both entries in the backend's store after deletion.
        sync(() -> smile.getMid() != 0 && nappy.getNid() != 0);
        int mid = smile.getMid(), nid = nappy.getNid();
        TimelineActivity activity = start(TimelineActivity.class);

        swipeOpen(list(activity), 0);
        click(activity, R.id.delete);
        assertEquals(Collections.emptyList(), rows(activity));
        // Deleting flags the local row rather than removing it, so the object can still be read.
        assertNotEquals(0.0, smile.getDeleted(), 0.0);
        tab(activity, 1);
        swipeOpen(list(activity), 0);
        click(activity, R.id.delete);
        // With its only note gone, the protocol tab shows its empty message.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyProtocolMessage).getVisibility());
        assertNotEquals(0.0, nappy.getDeleted(), 0.0);

        Store store = BackendServer.store();
        // The backend store is keyed by server id; the next sync must mark both entries deleted
        // there.
        sync(() -> store.entries.get(mid).deleted != 0 && store.entries.get(nid).deleted != 0);
    }

    @Test
    public void aSuggestedStepOpensOrIsDismissed() throws Exception {
        child("Ann", 10);
        // Steps come from the server, so the test syncs until this child's step exists locally.
        sync(() -> realm.where(Step.class).equalTo("sid", 201).findFirst() != null);
        TimelineActivity activity = start(TimelineActivity.class);
        assertEquals(Collections.singletonList("Ann is one week old."), rows(activity));

        tapRow(list(activity), 0);
        FAQDetailsActivity step = follow(nextStarted(activity, FAQDetailsActivity.class));
        assertEquals("Placeholder text for the first week.", text(step.getWindow().getDecorView(), R.id.text));

        // After the step opened, the timeline's delete button dismisses it.
        click(activity, R.id.delete);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.swipe_container_empty).getVisibility());
        // Dismissing deletes the Realm object itself, unlike deleted entries, which are only
        // flagged.
        assertTrue(realm.where(Step.class).equalTo("sid", 201).findFirst().isRemoved());
    }

    @Test
    public void triviaListsTheTipsByPeriodAndKind() throws Exception {
        // Syncs until the three English kinds and three English tips are stored.
        sync(() -> realm.where(StepKind.class).equalTo("lang", "en").findAll().size() == 3
                && realm.where(Step.class).equalTo("lang", "en").findAll().size() == 3);
        FAQActivity periods = start(FAQActivity.class);
        // Picking the first period lists the tip kinds of that period.
        click(periods, R.id.trivia_age_1);
        ListView list = (ListView) periods.findViewById(R.id.listView);
        assertEquals(3, list.getCount());
        // The adapter's items are the kind names; "Health" is at position 1.
        assertEquals("Health", list.getAdapter().getItem(1));
        tapRow(list, 1);

        // A kind opens FAQActivity again, now listing that kind's tips.
        FAQActivity tips = follow(nextStarted(periods, FAQActivity.class));
        list = (ListView) tips.findViewById(R.id.listView);
        assertEquals(1, list.getCount());
        assertEquals("First month", list.getAdapter().getItem(0));
        tapRow(list, 0);
        // Tapping a tip opens its text.
        FAQDetailsActivity tip = follow(nextStarted(tips, FAQDetailsActivity.class));
        assertEquals("Placeholder text for the first month.", text(tip.getWindow().getDecorView(), R.id.text));
    }
}
