/*
 * Drives a photo-book order from the main menu through the intro, child selection, period, design,
 * summary and e-mail screens, then checks what the backend store recorded for it. setUp logs in
 * and adds two children through the add-child wizard, so each child has a local cid and a known
 * birthday. orderUpToEmail walks the screens with the chosen children, design and filter rows.
 * orders() reads the store's orders for this user under the store's monitor, the same monitor one
 * test holds to keep a sync waiting while an order is submitted.
 */
package com.solnodor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.solnodor.Child.AddWizardStep1Activity;
import com.solnodor.Child.AddWizardStep2Activity;
import com.solnodor.Network.DataSynchronizer;
import com.solnodor.Network.Model.Child;
import com.solnodor.Network.Model.ParentUser;
import com.solnodor.PhotoBook.ConfirmActivity;
import com.solnodor.PhotoBook.DesignActivity;
import com.solnodor.PhotoBook.EmailActivity;
import com.solnodor.PhotoBook.IntroActivity;
import com.solnodor.PhotoBook.PeriodActivity;
import com.solnodor.PhotoBook.SelectChildrenActivity;
import com.solnodor.PhotoBook.SummaryActivity;
import com.solnodor.Timeline.TimelineActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import backend.BackendServer;
import io.realm.Realm;

import static com.solnodor.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ordering a photo book: the PhotoBook screens, from the main menu to the timeline. */
@RunWith(RobolectricTestRunner.class)
public class PhotoBookTest {
    /**
     * The order's dates are compared with these values in whole seconds, as getTime() / 1000.
     */
    private static final Date ANNA = new GregorianCalendar(2020, 2, 10).getTime();
    private static final Date BEN = new GregorianCalendar(2022, 7, 20).getTime();
    /**
     * Used to pick this test's orders out of the store; email is the address the e-mail screen
     * should prefill.
     */
    private String uid;
    private String email;

    @Before
    public void setUp() throws Exception {
        resetApp();
        ParentUser user = logIn("Pia", "secret1");
        email = user.getEmail();
        uid = user.getUid();
        addChild("Anna", ANNA);
        addChild("Ben", BEN);
    }

    @Test
    public void bookOfTwoChildrenIsOrdered() throws Exception {
        EmailActivity mail = orderUpToEmail(new int[]{0, 1}, R.id.design_purple, 0, 1);
        assertEquals(email, ((TextView) mail.findViewById(R.id.email)).getText().toString());
        click(mail, R.id.submit);
        Intent confirmation = confirmed(mail);
        Map<String, String> order = orders().get(0);
        // Children appear in selection order in cid1 and cid2, and an unused cid3 is sent as 0.
        assertEquals(cid("Anna") + "," + cid("Ben") + ",0", order.get("cid1") + "," + order.get("cid2") + "," + order.get("cid3"));
        assertEquals("Our year", order.get("title"));
        // With both children chosen, the period runs from the first child's birthday to the
        // second's.
        assertEquals(ANNA.getTime() / 1000 + "-" + BEN.getTime() / 1000, order.get("from_date") + "-" + order.get("to_date"));
        // The purple design is recorded as color "purple" with kind 3, alongside the language and
        // the prefilled address.
        assertEquals("3 purple de " + email, order.get("kind") + " " + order.get("color") + " " + order.get("lang") + " " + order.get("email"));
        Activity confirm = follow(confirmation);
        button(confirm, R.string.back_to_diary).performClick();
        nextStarted(confirm, TimelineActivity.class);
    }

    @Test
    public void bookOfOneChildSpansOnlyThatChildsEntries() throws Exception {
        EmailActivity mail = orderUpToEmail(new int[]{1}, R.id.design_turquoise, 0);
        click(mail, R.id.submit);
        confirmed(mail);
        Map<String, String> order = orders().get(0);
        // With a single child, the period starts and ends on that child's birthday.
        assertEquals(cid("Ben") + ",0,0", order.get("cid1") + "," + order.get("cid2") + "," + order.get("cid3"));
        assertEquals(BEN.getTime() / 1000 + "-" + BEN.getTime() / 1000, order.get("from_date") + "-" + order.get("to_date"));
        // The turquoise design is recorded as color "green" with kind 1.
        assertEquals("1 green", order.get("kind") + " " + order.get("color"));
    }

    @Test
    public void bookOfAdventuresBeforeAnyIsAddedEndsOnItsFirstDay() throws Exception {
        // Filter row 1 alone makes the book end on its first day, so from_date equals to_date.
        EmailActivity mail = orderUpToEmail(new int[]{0}, R.id.design_cyan, 1);
        click(mail, R.id.submit);
        confirmed(mail);
        Map<String, String> order = orders().get(0);
        assertEquals(order.get("from_date"), order.get("to_date"));
    }

    @Test
    public void invalidAddressIsRefusedWithItsMessage() throws Exception {
        EmailActivity mail = orderUpToEmail(new int[]{0}, R.id.design_cyan, 0);
        type(mail, R.id.email, "pia@");
        // The submit is disabled, yet clicking it still shows the validation message and records
        // no order.
        assertFalse(mail.findViewById(R.id.submit).isEnabled());
        click(mail, R.id.submit);
        assertEquals(mail.getString(R.string.alert_email_validate_text), alertMessage());
        assertTrue(orders().isEmpty());
    }

    @Test
    public void submitDuringARunningSyncCanBeRetried() throws Exception {
        EmailActivity mail = orderUpToEmail(new int[]{0}, R.id.design_cyan, 0);
        AtomicBoolean done = new AtomicBoolean();
        // Any of the three outcomes sets done, so the wait below ends however the sync finishes.
        DataSynchronizer.DataSynchronizerListener listener = new DataSynchronizer.DataSynchronizerListener() {
            public void onSyncSuccess() { done.set(true); }
            public void onSyncError() { done.set(true); }
            public void onSyncCanceled() { done.set(true); }
        };
        synchronized (BackendServer.store()) { // the running sync waits on the server meanwhile
            DataSynchronizer.getInstance().doSync(listener);
            click(mail, R.id.submit);
        }
        // The submit made while the sync runs fails with the network-failure alert. It hides the
        // progress bar and enables submit again, so the user can retry.
        assertEquals(mail.getString(R.string.alert_network_failure_text), alertMessage());
        assertEquals(View.GONE, mail.findViewById(R.id.progressBar).getVisibility());
        assertTrue(mail.findViewById(R.id.submit).isEnabled());
        // Retries only once the blocked sync has finished, which the second submit needs to go
        // through.
        waitFor(done::get);
        click(mail, R.id.submit);
        confirmed(mail);
    }

    /** Main menu to the e-mail screen: picks the children (selector positions), a design and the filter rows. */
    private EmailActivity orderUpToEmail(int[] children, int design, int... rows) throws Exception {
        MainMenuActivity menu = start(MainMenuActivity.class);
        ListView list = menu.findViewById(R.id.listView);
        // Position 3 of the main menu opens the photo-book intro.
        list.performItemClick(null, 3, 3);
        Activity intro = follow(nextStarted(menu, IntroActivity.class));
        button(intro, R.string.book_continue).performClick();
        Activity select = follow(nextStarted(intro, SelectChildrenActivity.class));
        // Positions index the child selector's rows in their shown order; each tap hits the button
        // inside the row.
        for (int i : children)
            ((ViewGroup) select.findViewById(R.id.childSelector)).getChildAt(i).findViewById(R.id.button).performClick();
        click(select, R.id.next_button);
        Activity period = follow(nextStarted(select, PeriodActivity.class));
        type(period, R.id.bookTitle, "Our year");
        ListView filter = period.findViewById(R.id.filter_list);
        // A row view is built from the adapter for each click, because the filter list may have
        // none laid out under Robolectric.
        for (int row : rows)
            filter.performItemClick(filter.getAdapter().getView(row, null, filter), row, row);
        click(period, R.id.continueButton);
        Activity designs = follow(nextStarted(period, DesignActivity.class));
        click(designs, design);
        button(designs, R.string.book_continue).performClick();
        Activity summary = follow(nextStarted(designs, SummaryActivity.class));
        button(summary, R.string.book_continue).performClick();
        // Each step checks the next screen's class with nextStarted, so a wrong turn fails at that
        // step.
        return follow(nextStarted(summary, EmailActivity.class));
    }

    /** Adds a child with the wizard's second step, as the user does, and waits for its sync. */
    private static void addChild(String name, Date birthday) throws Exception {
        // Starts the wizard's second step directly, carrying the birthday and single-child mode
        // that step one would pass.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddWizardStep2Activity.class)
                .putExtra(AddWizardStep2Activity.EXTRA_BIRTHDAY, birthday)
                .putExtra(AddWizardStep1Activity.EXTRA_MODE, AddWizardStep1Activity.MODE_SINGLE);
        AddWizardStep2Activity wizard = start(AddWizardStep2Activity.class, intent);
        type(wizard, R.id.name, name);
        click(wizard, R.id.gender_girl);
        click(wizard, R.id.submit);
        // The wizard finishes once the child is saved; a nonzero cid then shows it has an id from
        // the server.
        waitFor(wizard::isFinishing);
        assertTrue(cid(name) != 0);
    }

    /** Waits for the order's answer, which opens the confirmation. */
    private static Intent confirmed(Activity mail) {
        // Waits for the confirmation itself, not for any started screen. The same condition also
        // guards against reading a null component.
        waitFor(() -> shadowOf(mail).peekNextStartedActivity() != null
                && shadowOf(mail).peekNextStartedActivity().getComponent().getClassName().equals(ConfirmActivity.class.getName()));
        return nextStarted(mail, ConfirmActivity.class);
    }

    private static int cid(String name) {
        // findFirst returns null for an unknown name, which would make getCid throw
        // NullPointerException.
        return Realm.getInstance(RuntimeEnvironment.getApplication()).where(Child.class).equalTo("name", name).findFirst().getCid();
    }

    private List<Map<String, String>> orders() {
        // Reads the orders under the store's monitor and copies the matches into a new list, so
        // callers use it outside the lock.
        synchronized (BackendServer.store()) {
            return BackendServer.store().orders.stream().filter(o -> uid.equals(o.get("uid"))).collect(Collectors.toList());
        }
    }

    private static String alertMessage() {
        // Reads the message view of the most recent dialog, which is the alert the last action
        // raised.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static View button(Activity activity, int text) {
        // Finds a control by its visible text from a string resource, searching the whole window.
        return find(activity.getWindow().getDecorView(), activity.getString(text));
    }

    /**
     * A depth-first search returns the first TextView, buttons included, whose text matches
     * exactly. It returns null when none does, and a caller's performClick would then throw.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
