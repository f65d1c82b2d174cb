/*
 * Tests the partner link between two accounts under Robolectric, driving one side through the
 * app's screens while the other side's steps go straight to the in-process backend. setUp
 * registers both accounts. use() then seeds an empty local Realm with one of them as the logged-in
 * user, and server() and diary() act as the other phone. Most tests wait with TestSupport.waitFor
 * for background syncs to settle before reading the local store through partner(), partners(),
 * children() and milestonesBy(). Screens are followed through the intents each one starts, and two
 * tests hold the backend store's monitor so a sync stays blocked mid-request.
 */
package com.solnodor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solnodor.Auth.LoginActivity;
import com.solnodor.Network.DataSynchronizer;
import com.solnodor.Network.Model.Child;
import com.solnodor.Network.Model.Milestone;
import com.solnodor.Network.Model.ParentUser;
import com.solnodor.Network.Model.ParentUserResult;
import com.solnodor.Network.Model.Partner;
import com.solnodor.Partner.IncomingInviteActivity;
import com.solnodor.Partner.InviteAcceptedActivity;
import com.solnodor.Partner.InviteWithdrawnActivity;
import com.solnodor.Partner.PartnerInviteActivity;
import com.solnodor.Partner.PartnerInviteConfirmActivity;
import com.solnodor.Partner.PartnerInviteMenuActivity;
import com.solnodor.Partner.PartnerUninvite1Activity;
import com.solnodor.Partner.PartnerUninvite2Activity;
import com.solnodor.Partner.PartnerUninviteSuccessActivity;
import com.solnodor.Partner.RejectInviteActivity;
import com.solnodor.Timeline.TimelineActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.BackendServer;
import backend.Store;
import io.realm.Realm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Partner: two accounts on the backend, the one that invites (Ann) and the one invited (Ben). */
@RunWith(RobolectricTestRunner.class)
public class PartnerTest {
    /**
     * Filled anew before every test; uid() parses index 2, and server() sends index 2 as "uid" and
     * index 3 as "to".
     */
    private String[] ann, ben; // name, e-mail, uid, token

    /**
     * Only registers the two accounts; each test picks the logged-in side itself, through use(),
     * linked() or receiveInvite().
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        ann = account("Ann");
        ben = account("Ben");
    }

    /**
     * The fixed password "secret1" is the one the login test types, so the two must stay the same.
     */
    private static String[] account(String name) {
        String email = TestSupport.newEmail(name);
        ParentUserResult r = TestSupport.register(name, email, "secret1");
        // getTo() gives the token that server() later sends back as the "to" field.
        return new String[]{name, email, r.getUid(), r.getTo()};
    }

    /** An empty local store with this account logged in, as after its own login. */
    private static void use(String[] account) throws Exception {
        // The reset runs before the user row is written, so switching sides between calls starts
        // from an empty local store, as the comment above says.
        TestSupport.resetApp();
        Realm realm = Realm.getInstance(RuntimeEnvironment.getApplication());
        // The name, e-mail, uid and token are written in one Realm transaction, so the user row
        // appears with all four fields or not at all.
        realm.beginTransaction();
        ParentUser user = realm.createObject(ParentUser.class);
        user.setName(account[0]);
        user.setEmail(account[1]);
        user.setUid(account[2]);
        user.setToken(account[3]);
        realm.commitTransaction();
    }

    /** A request of that account straight to the backend (what the other side does on its own phone). */
    private static Map<String, Object> server(String[] account, String path, String... fields) {
        // The form always carries the account's uid and token; the varargs follow them as key,
        // value pairs. For example, ("pid", "42") adds pid=42, and an odd count makes fields[i +
        // 1] throw ArrayIndexOutOfBoundsException.
        Map<String, String> f = new HashMap<>();
        f.put("uid", account[2]);
        f.put("to", account[3]);
        for (int i = 0; i < fields.length; i += 2)
            f.put(fields[i], fields[i + 1]);
        Map<String, Object> r = BackendServer.store().call(path, f, null);
        // A refused request fails the test at once, with the path and the whole answer in the
        // message, instead of surfacing later as a missing row.
        assertEquals(path + " " + r, "OK", r.get("st"));
        return r;
    }

    /** A child with one milestone made on that account (its diary). */
    private static void diary(String[] account, String child, String milestone) {
        // The "cid" in the /addchild answer is passed on as text, so the milestone is attached to
        // the child just made on that account.
        Object cid = server(account, "/addchild", "name", child, "kind", "w", "birth", "1500000000").get("cid");
        server(account, "/v2/addmilestone", "cid", cid.toString(), "kind", "1", "ts", "1600000000", "title", milestone);
    }

    /**
     * Matches children by name, which lets a test see a partner's child arrive after a sync or
     * vanish after an unlink.
     */
    private static int children(String name) {
        return Realm.getInstance(RuntimeEnvironment.getApplication()).where(Child.class).equalTo("name", name).findAll().size();
    }

    /**
     * Milestones are matched by their uid field, so this counts the entries written by that
     * account, whichever phone they were synced to.
     */
    private static int milestonesBy(String[] account) {
        return Realm.getInstance(RuntimeEnvironment.getApplication()).where(Milestone.class).equalTo("uid", uid(account)).findAll().size();
    }

    /** Ann and Ben linked on the server; Ann's store as her sync leaves it (partner state 3). */
    private void linked() throws Exception {
        // The invite and the acceptance both happen on the server before the inviter's local store
        // exists. The inviter's side therefore learns of the link only through the sync below.
        server(ann, "/invitepartner", "name", "Ben", "email", ben[1]);
        server(ben, "/acceptpartner", "pid", ann[2]);
        use(ann);
        DataSynchronizer.getInstance().doSync(null);
        // partner() is read anew on each poll, because the sync writes the Partner row on its own
        // thread; the wait ends only once that row has reached state 3.
        TestSupport.waitFor(() -> partner() != null && partner().getState() == 3);
    }

    /** The invite check of Ben's timeline opens the incoming invite, as on his phone after Ann invited him. */
    private IncomingInviteActivity receiveInvite() throws Exception {
        // The invite is on the server before the invitee's store is seeded, so the timeline's
        // check is what finds it.
        server(ann, "/invitepartner", "name", "Ben", "email", ben[1]);
        use(ben);
        TimelineActivity timeline = open(TimelineActivity.class);
        // The invite check answers asynchronously, so the test polls until the timeline has
        // started something before taking the intent.
        TestSupport.waitFor(() -> shadowOf(timeline).peekNextStartedActivity() != null);
        Intent intent = TestSupport.nextStarted(timeline, IncomingInviteActivity.class);
        // The default of 0 in getIntExtra makes a missing EXTRA_PID fail the comparison, rather
        // than pass by accident.
        assertEquals(uid(ann), intent.getIntExtra(IncomingInviteActivity.EXTRA_PID, 0));
        return TestSupport.follow(intent);
    }

    /**
     * The uid travels as text in the account array; a non-numeric uid would throw
     * NumberFormatException here.
     */
    private static int uid(String[] account) {
        return Integer.parseInt(account[2]);
    }

    /**
     * Returns null while no Partner row exists, which is why the waits in linked() and invite()
     * check for null before reading the state.
     */
    private static Partner partner() {
        return Realm.getInstance(RuntimeEnvironment.getApplication()).where(Partner.class).findFirst();
    }

    /**
     * Counts every Partner row, so a duplicate row fails an assertion of 0 just as a leftover row
     * does.
     */
    private static int partners() {
        return Realm.getInstance(RuntimeEnvironment.getApplication()).where(Partner.class).findAll().size();
    }

    /** A screen started afresh: activities started before it are forgotten. */
    private static <T extends Activity> T open(Class<T> type) {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        // Robolectric keeps started activities in one application-wide queue. Draining it first
        // means later peeks and nextStarted calls see only what this new screen starts.
        return TestSupport.start(type);
    }

    /** The partner screen the main menu opens for the current partner state. */
    private static Activity menuPartner() throws Exception {
        // The menu picks the partner screen from the current partner state. That is why callers
        // cast the result to the screen their state should give.
        MainMenuActivity menu = open(MainMenuActivity.class);
        ListView list = menu.findViewById(R.id.listView);
        // Taps list position 5, with id 5, without a row view; the started intent is then read off
        // the menu's shadow.
        list.performItemClick(null, 5, 5);
        return TestSupport.follow(shadowOf(menu).getNextStartedActivity());
    }

    /** The logged-in account invites the other through the menu; returns the invite screen. */
    private static PartnerInviteActivity invite(String name, String email) throws Exception {
        PartnerInviteActivity activity = (PartnerInviteActivity) menuPartner();
        TestSupport.type(activity, R.id.name, name);
        TestSupport.type(activity, R.id.email, email);
        // The submit goes to the server first, and the Partner row is written only after the
        // answer, hence the wait below.
        TestSupport.click(activity, R.id.submit);
        TestSupport.waitFor(() -> partner() != null);
        return activity;
    }

    @Test
    public void invitesAPartnerByNameAndEmail() throws Exception {
        use(ann);
        // The typed name differs from the account's own name, so the assertions below show the
        // stored partner keeps what was typed.
        PartnerInviteActivity activity = invite("Benny", ben[1]);
        assertEquals(uid(ben), partner().getPid());
        assertEquals(1, partner().getState());
        assertEquals("Benny", partner().getName());
        // Takes the newest link on the server, which this invite added, and checks that its
        // direction runs from inviter to invitee.
        Store.Link l = BackendServer.store().links.get(BackendServer.store().links.size() - 1);
        assertEquals(uid(ann), l.from);
        assertEquals(uid(ben), l.to);

        // The invite screen offers the e-mail through a chooser; the real SENDTO intent sits
        // inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[]{ben[1]}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Returning RESULT_OK from the chooser, as a mail app would, is what moves the invite
        // screen on to its confirmation.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        PartnerInviteConfirmActivity confirm = TestSupport.follow(TestSupport.nextStarted(activity, PartnerInviteConfirmActivity.class));
        confirm.onSubmit(null);
        TestSupport.nextStarted(confirm, TimelineActivity.class);
    }

    @Test
    public void anInvalidEmailIsRefused() throws Exception {
        use(ann);
        PartnerInviteActivity activity = (PartnerInviteActivity) menuPartner();
        TestSupport.type(activity, R.id.name, "Benny");
        TestSupport.type(activity, R.id.email, "benny.example.org");
        // A text without "@" keeps the submit disabled, so no invite can be sent and no Partner
        // row written.
        assertFalse(activity.findViewById(R.id.submit).isEnabled());
        // Focus has to enter the e-mail field and then leave it; leaving it is what raises the
        // validation alert checked below.
        activity.findViewById(R.id.email).requestFocus();
        activity.findViewById(R.id.name).requestFocus();
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.alert_email_validate_title), shadowOf(alert).getTitle().toString());
        assertEquals(0, partners());
    }

    @Test
    public void withdrawsMyPendingInvite() throws Exception {
        use(ann);
        invite("Benny", ben[1]);
        // With a pending invite stored, the same menu entry now opens the invite menu instead of
        // the invite form.
        PartnerInviteMenuActivity menu = (PartnerInviteMenuActivity) menuPartner();
        TestSupport.click(menu, R.id.submit);
        TestSupport.waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null);
        InviteWithdrawnActivity withdrawn = TestSupport.follow(TestSupport.nextStarted(menu, InviteWithdrawnActivity.class));
        // The message shows the name typed at invite time, not the invitee's account name.
        assertTrue(((TextView) withdrawn.findViewById(R.id.message)).getText().toString().contains("Benny"));
        assertEquals(0, partners());
        // The withdrawal must also remove the server link, not only the local rows.
        assertTrue(BackendServer.store().links.stream().noneMatch(l -> l.from == uid(ann)));
        withdrawn.onContinue(null);
        TestSupport.nextStarted(withdrawn, TimelineActivity.class);
    }

    @Test
    public void receivesAnInvite() throws Exception {
        receiveInvite();
        // On the invited side the row takes state 4, and its name is the inviter's account name
        // rather than any typed one.
        assertEquals(4, partner().getState());
        assertEquals(uid(ann), partner().getPid());
        assertEquals("Ann", partner().getName());
    }

    @Test
    public void acceptsAnInviteAndThePartnersDiaryComesIn() throws Exception {
        // The inviter's child and milestone exist before the invite, so their arrival proves the
        // acceptance pulls in the partner's diary.
        diary(ann, "Lia", "Ann's milestone");
        IncomingInviteActivity incoming = receiveInvite();
        TestSupport.click(incoming, R.id.confirm);
        // The wait is on the inviter's milestone reaching the local store, which happens only
        // after the accept and its sync.
        TestSupport.waitFor(() -> milestonesBy(ann) == 1);
        assertTrue(incoming.isFinishing());
        assertEquals(3, partner().getState());
        assertEquals(1, children("Lia"));
        // Accepting sets the link's linked flag on the server.
        assertTrue(BackendServer.store().links.stream().anyMatch(l -> l.to == uid(ben) && l.linked));
    }

    @Test
    public void anInviteWaitingAtLoginIsOfferedAfterTheLoadAndASync() throws Exception {
        // The invite waits on the server before the invitee has logged in on this device at all.
        server(ann, "/invitepartner", "name", "Ben", "email", ben[1]);
        LoginActivity login = open(LoginActivity.class);
        TestSupport.type(login, R.id.email, ben[1]);
        TestSupport.type(login, R.id.password, "secret1");
        TestSupport.click(login, R.id.submit);
        TestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        TestSupport.nextStarted(login, TimelineActivity.class);
        // The explicit sync, then the wait for TestSupport.quiet, come before a fresh timeline is
        // opened. Only that timeline is expected to offer the invite.
        DataSynchronizer.getInstance().doSync(null);
        TestSupport.waitFor(TestSupport::quiet);
        TimelineActivity timeline = open(TimelineActivity.class);
        TestSupport.waitFor(() -> shadowOf(timeline).peekNextStartedActivity() != null);
        Intent intent = TestSupport.nextStarted(timeline, IncomingInviteActivity.class);
        assertEquals(uid(ann), intent.getIntExtra(IncomingInviteActivity.EXTRA_PID, 0));
    }

    @Test
    public void rejectsAnInvite() throws Exception {
        IncomingInviteActivity incoming = receiveInvite();
        TestSupport.click(incoming, R.id.cancel);
        // Cancel does not reject at once; it opens a separate confirmation screen, and only its
        // confirm sends the rejection.
        RejectInviteActivity reject = TestSupport.follow(TestSupport.nextStarted(incoming, RejectInviteActivity.class));
        TestSupport.click(reject, R.id.confirm);
        TestSupport.waitFor(() -> shadowOf(reject).peekNextStartedActivity() != null);
        TestSupport.follow(TestSupport.nextStarted(reject, TimelineActivity.class));
        // The row can still be there when the timeline opens, so the test polls until the count
        // drops to 0.
        TestSupport.waitFor(() -> partners() == 0);
        assertTrue(BackendServer.store().links.stream().noneMatch(l -> l.to == uid(ben)));
    }

    @Test
    public void learnsThatMyInviteWasAcceptedAndSyncsThePartnersDiary() throws Exception {
        use(ann);
        invite("Benny", ben[1]);
        diary(ben, "Max", "Ben's milestone");
        // The acceptance happens on the server while the inviter's app is not showing the
        // timeline. Opening the timeline has to discover it, and the invitee's diary with it.
        server(ben, "/acceptpartner", "pid", ann[2]);
        TimelineActivity timeline = open(TimelineActivity.class);
        // All three must hold together: the partner's milestone and child have synced, and the
        // timeline has started its notice.
        TestSupport.waitFor(() -> milestonesBy(ben) == 1 && children("Max") == 1 && shadowOf(timeline).peekNextStartedActivity() != null);
        assertEquals(3, partner().getState());
        InviteAcceptedActivity accepted = TestSupport.follow(TestSupport.nextStarted(timeline, InviteAcceptedActivity.class));
        accepted.onContinue(null);
        TestSupport.nextStarted(accepted, TimelineActivity.class);
    }

    @Test
    public void learnsOfALinkMadeFromMyOtherPhone() throws Exception {
        // Neither the invite nor the acceptance went through this phone, so no Partner row exists
        // locally before the timeline opens.
        use(ann);
        server(ann, "/invitepartner", "name", "Benny", "email", ben[1]);
        server(ben, "/acceptpartner", "pid", ann[2]);
        TimelineActivity timeline = open(TimelineActivity.class);
        TestSupport.waitFor(() -> shadowOf(timeline).peekNextStartedActivity() != null);
        TestSupport.nextStarted(timeline, InviteAcceptedActivity.class);
        assertEquals(3, partner().getState());
        // The name comes from the server's invite record, "Benny" as typed when inviting, and not
        // from the account's own name.
        assertEquals("Benny", partner().getName());
    }

    @Test
    public void anEndedInviteLeavesMyStore() throws Exception {
        use(ann);
        invite("Benny", ben[1]);
        // A rejection made on the server has to reach the inviter's store through the timeline
        // alone.
        server(ben, "/rejectpartner", "pid", ann[2]);
        open(TimelineActivity.class);
        TestSupport.waitFor(() -> partners() == 0);
    }

    @Test
    public void withdrawingRemovesEveryStoredPartner() throws Exception {
        use(ann);
        invite("Benny", ben[1]);
        Realm realm = Realm.getInstance(RuntimeEnvironment.getApplication());
        realm.beginTransaction(); // the same invite stored twice, as by the invite check and a sync at once
        Partner twin = realm.createObject(Partner.class);
        twin.setPid(uid(ben));
        twin.setState(1);
        twin.setName("Benny");
        realm.commitTransaction();
        PartnerInviteMenuActivity menu = (PartnerInviteMenuActivity) menuPartner();
        TestSupport.click(menu, R.id.submit);
        TestSupport.waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null);
        // Checks that both rows are gone, not just one of the twins.
        assertEquals(0, partners());
    }

    @Test
    public void unlinksThePartner() throws Exception {
        diary(ann, "Lia", "Ann's milestone");
        diary(ben, "Max", "Ben's milestone");
        linked();
        // Waits until the partner's diary has arrived, so its removal below can be observed.
        TestSupport.waitFor(() -> children("Max") == 1 && milestonesBy(ben) == 1);
        PartnerUninvite1Activity first = (PartnerUninvite1Activity) menuPartner();
        // The first unlink screen names the partner from the stored row.
        assertTrue(((TextView) first.findViewById(R.id.message)).getText().toString().contains("Ben"));
        first.onRemoveLink(null);
        PartnerUninvite2Activity second = TestSupport.follow(TestSupport.nextStarted(first, PartnerUninvite2Activity.class));
        second.onYes(null);
        TestSupport.waitFor(() -> shadowOf(second).peekNextStartedActivity() != null);
        PartnerUninviteSuccessActivity done = TestSupport.follow(TestSupport.nextStarted(second, PartnerUninviteSuccessActivity.class));
        assertTrue(((TextView) done.findViewById(R.id.message)).getText().toString().contains("Ben"));
        assertEquals(0, partners());
        // After the unlink, the server reports state 2 for the other account's partner.
        assertEquals(2, server(ben, "/getpartner").get("state"));
        // Only the partner's child leaves the local store; the account's own child stays, and the
        // timeline then lists only its own milestones.
        TestSupport.waitFor(() -> children("Max") == 0);
        assertEquals(1, children("Lia"));
        assertEquals(Arrays.asList(uid(ann)), authors(open(TimelineActivity.class)));
        // Ben's phone learns the same of Ann's children in its next sync.
        List<?> seen = (List<?>) server(ben, "/getchilds", "ts", "1").get("child");
        // The other side sees the removal as a child record with a positive "deleted" value, not
        // as a missing record.
        assertTrue(seen.stream().map(c -> (Map<?, ?>) c).anyMatch(c -> c.get("name").equals("Lia") && (Long) c.get("deleted") > 0));
        done.onContinue(null);
        TestSupport.nextStarted(done, TimelineActivity.class);
    }

    @Test
    public void anUnlinkWhileASyncRunsIsSentOnceAndEnds() throws Exception {
        linked();
        // Waits for the sync started by linked() to settle, so the unlink below is the only work
        // in flight.
        TestSupport.waitFor(TestSupport::quiet);
        PartnerUninvite1Activity first = (PartnerUninvite1Activity) menuPartner();
        first.onRemoveLink(null);
        PartnerUninvite2Activity second = TestSupport.follow(TestSupport.nextStarted(first, PartnerUninvite2Activity.class));
        second.findViewById(R.id.confirm).performClick();
        // The confirm button disables itself on the first click, which keeps the unlink to one
        // request.
        assertFalse(second.findViewById(R.id.confirm).isEnabled());
        while (server(ann, "/getpartner").get("state").equals(3)) Thread.sleep(10);
        synchronized (BackendServer.store()) { // a sync started before the answer is handled waits on the server
            DataSynchronizer.getInstance().doSync(null);
            // The sync stays blocked on the store's monitor while the unlink answer is handled.
            // The success screen must still open, and the single Partner row must still be
            // removed.
            TestSupport.waitFor(() -> shadowOf(second).peekNextStartedActivity() != null);
        }
        TestSupport.nextStarted(second, PartnerUninviteSuccessActivity.class);
        assertEquals(0, partners());
    }

    @Test
    public void theAuthorFilterShowsThePartnersEntries() throws Exception {
        diary(ann, "Lia", "Ann's milestone");
        diary(ben, "Max", "Ben's milestone");
        linked();
        TestSupport.waitFor(() -> milestonesBy(ben) == 1 && milestonesBy(ann) == 1);
        TimelineActivity timeline = open(TimelineActivity.class);
        // The author filter is shown only when a partner is linked; by default it lists both
        // accounts' entries.
        assertEquals(View.VISIBLE, timeline.findViewById(R.id.partnerFilterGroup).getVisibility());
        assertEquals(Arrays.asList(uid(ann), uid(ben)), authors(timeline));
        filter(timeline, 2);
        assertEquals(timeline.getString(R.string.entries_partner), ((TextView) timeline.findViewById(R.id.partnerFilterTitle)).getText().toString());
        assertEquals(Arrays.asList(uid(ben)), authors(timeline));
        filter(timeline, 0);
        assertEquals(timeline.getString(R.string.entries_yours), ((TextView) timeline.findViewById(R.id.partnerFilterTitle)).getText().toString());
        assertEquals(Arrays.asList(uid(ann)), authors(timeline));
    }

    /** A tap on the author switch at the given position (0 yours, 1 all, 2 partner). */
    private static void filter(Activity timeline, int position) {
        View ball = timeline.findViewById(R.id.ball), tswitch = timeline.findViewById(R.id.tswitch);
        // Aims one pixel into the segment for the position, taking the ball's width as the width
        // of one segment. For example, a width of 40 at position 2 gives x = 81.
        float x = ball.getWidth() * position + 1;
        // The switch gets both a down and an up at the same point, as a tap; idling the main
        // looper then runs the updates the tap posted.
        tswitch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
        tswitch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The authors of the milestones the timeline lists, sorted. */
    private static List<Integer> authors(Activity timeline) throws Exception {
        Adapter adapter = ((ListView) timeline.findViewById(R.id.listView)).getAdapter();
        List<Integer> uids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // getField finds only public fields, so every list item must have a public "milestone"
            // field, or this throws NoSuchFieldException.
            Field field = adapter.getItem(i).getClass().getField("milestone");
            field.setAccessible(true);
            Milestone milestone = (Milestone) field.get(adapter.getItem(i));
            // Items whose milestone is null are skipped, so only milestone rows count.
            if (milestone != null)
                uids.add(milestone.getUid());
        }
        // Sorting makes the comparison independent of the order the timeline lists entries in.
        Collections.sort(uids);
        return uids;
    }
}
