/*
 * Robolectric tests drive the account screens through their views, then check both the local Realm
 * and the BackendServer store. Each test begins with resetApp from TestSupport. It then starts
 * screens, follows the intents they start, and uses the private helpers here to read, dismiss or
 * confirm the latest dialog and to click views by their visible text. Server-side effects such as
 * stored fields, password requests or deleted users are polled with waitFor, while local data is
 * read through a new Realm instance.
 */
package com.solnodor;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.solnodor.Auth.AuthMenuActivity;
import com.solnodor.Auth.ChangedTermsOfUseActivity;
import com.solnodor.Auth.EditProfileActivity;
import com.solnodor.Auth.ForgotPasswordActivity;
import com.solnodor.Auth.IntroActivity;
import com.solnodor.Auth.LoginActivity;
import com.solnodor.Auth.LogoutActivity;
import com.solnodor.Auth.RegistrationActivity;
import com.solnodor.Child.AddWizardStep1Activity;
import com.solnodor.Child.ExportDataActivity;
import com.solnodor.Child.SummaryActivity;
import com.solnodor.Network.MBClient;
import com.solnodor.Network.Model.Child;
import com.solnodor.Network.Model.ParentUser;
import com.solnodor.Network.Model.ParentUserResult;
import com.solnodor.Network.Model.StaticText;
import com.solnodor.Partner.PartnerInviteActivity;
import com.solnodor.Partner.PartnerInviteConfirmActivity;
import com.solnodor.Timeline.TimelineActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;
import backend.Store;
import io.realm.Realm;

import static com.solnodor.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Account: intro, registration, login, password, terms, profile, logout, language, texts, menu. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Robolectric's application context, used to build intents and read shared preferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        resetApp();
    }

    /**
     * Opens a Realm on the application context at each call, so queries see what the app under
     * test has stored.
     */
    private static Realm realm() {
        return Realm.getInstance(RuntimeEnvironment.getApplication());
    }

    /** The message of the alert showing now, or null. */
    private static String alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was already dismissed counts as no alert, so waitFor(() -> alert() !=
        // null) waits for a new dialog rather than the previous one.
        if (dialog == null || !dialog.isShowing()) return null;
        // Expects the dialog to show its message in the standard android.R.id.message view.
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        return message.getText().toString();
    }

    private static void dismissAlert() {
        // Dismisses the most recent dialog, shown or not. If no dialog was ever shown,
        // getLatestDialog returns null and this throws.
        ShadowDialog.getLatestDialog().dismiss();
    }

    /** Presses the alert's positive button. */
    private static void confirmAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Framework and support AlertDialog each have their own getButton, so the cast follows the
        // runtime class. Any other dialog type fails the cast.
        View button = dialog instanceof android.app.AlertDialog
                ? ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        button.performClick();
        waitFor(() -> true);
    }

    /** Clicks the view that shows the given text, as a user picks a button by its label. */
    private static void tap(Activity activity, int text) {
        // The label is looked up through the activity's resources, so the match follows the
        // current language. It must equal the whole view text.
        View view = withText(activity.getWindow().getDecorView(), activity.getString(text));
        assertNotNull("no view " + activity.getString(text), view);
        view.performClick();
        waitFor(() -> true);
    }

    private static View withText(View view, String text) {
        // The search is pre-order and depth-first: a view is tested before its children, and
        // children in index order, so the first match in layout order wins. Buttons extend
        // TextView and match too.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    private static Intent started(Activity activity, Class<? extends Activity> expected) {
        // Waits until the activity has queued some start, whatever its target, then leaves the
        // class check to nextStarted.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return nextStarted(activity, expected);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ParentUser user() {
        // Returns the first stored ParentUser whose token is not empty, or null when there is
        // none, as after a refused login.
        return realm().where(ParentUser.class).not().equalTo("token", "").findFirst();
    }

    private static Store.User serverUser(String uid) {
        // The uid is parsed as a number to key the store's users. The delete test waits for this
        // lookup to return null.
        return BackendServer.store().users.get(Integer.valueOf(uid));
    }

    private static void fillRegistration(Activity form, String name, String email, String password) {
        // Types each email and password into both the field and its retype field, so the match
        // checks pass and only the values under test vary.
        type(form, R.id.name, name);
        type(form, R.id.email, email);
        type(form, R.id.email_retype, email);
        type(form, R.id.password, password);
        type(form, R.id.password_retype, password);
    }

    @Test
    public void introPagesLeadToRegistrationAndOnThroughTheOnboarding() throws Exception {
        AuthMenuActivity welcome = start(AuthMenuActivity.class);
        tap(welcome, R.string.welcome_register);
        IntroActivity intro = follow(started(welcome, IntroActivity.class));
        assertEquals(intro.getString(R.string.intro_2), text(intro, R.id.text));
        tap(intro, R.string.btn_next);
        RegistrationActivity form = follow(started(intro, RegistrationActivity.class));
        // When reached through the intro, the form hides its login link.
        assertEquals(View.GONE, form.findViewById(R.id.login).getVisibility());

        String email = newEmail("Ida");
        fillRegistration(form, "Ida", email, "pw1");
        click(form, R.id.legal_check);
        click(form, R.id.privacy_check);
        click(form, R.id.submit);
        intro = follow(started(form, IntroActivity.class));
        assertEquals(intro.getString(R.string.intro_10), text(intro, R.id.text));
        tap(intro, R.string.btn_next);
        Intent wizard = started(intro, AddWizardStep1Activity.class);
        // After registration, the intro's next page sends the user to the child wizard in multiple
        // mode.
        assertEquals(AddWizardStep1Activity.MODE_MULTIPLE, wizard.getIntExtra(AddWizardStep1Activity.EXTRA_MODE, -1));

        // The child wizard returns to page 20: the partner invite, reached with EXTRA_INTRO.
        intro = start(IntroActivity.class, new Intent(app, IntroActivity.class).putExtra("Type", 20));
        tap(intro, R.string.btn_next);
        PartnerInviteActivity invite = follow(started(intro, PartnerInviteActivity.class));
        type(invite, R.id.name, "Max");
        String partner = newEmail("Max");
        // The partner's account is registered on the server before the invite is sent to that
        // address.
        register("Max", partner, "pw2");
        type(invite, R.id.email, partner);
        click(invite, R.id.submit);
        waitFor(() -> shadowOf(invite).peekNextStartedActivity() != null);
        // Sending the invite opens a chooser. Feeding RESULT_OK back acts as a completed share and
        // moves the invite on to its confirm screen.
        Intent chooser = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(invite).receiveResult(chooser, Activity.RESULT_OK, null);
        PartnerInviteConfirmActivity confirm = follow(started(invite, PartnerInviteConfirmActivity.class));
        tap(confirm, R.string.btn_ok);
        intro = follow(started(confirm, IntroActivity.class));
        assertEquals(intro.getString(R.string.intro_30), text(intro, R.id.text));
        tap(intro, R.string.btn_next);
        started(intro, TimelineActivity.class);
    }

    @Test
    public void registerStoresTheUserAndRefusesBadInput() throws Exception {
        // Started with "Show Login" and "Next Step" 0, the form shows the invite text as its
        // description, and a successful submit later leads to intro page 2.
        Intent start = new Intent(app, RegistrationActivity.class).putExtra("Show Login", true).putExtra("Next Step", 0);
        RegistrationActivity form = start(RegistrationActivity.class, start);
        assertEquals(form.getString(R.string.onboarding_invite_2_text), text(form, R.id.formDescription));
        type(form, R.id.name, "Ina");
        // Focus moves onto the email field and away again, which is when the form checks the
        // address, and "ina@" fails that check.
        form.findViewById(R.id.email).requestFocus();
        type(form, R.id.email, "ina@");
        form.findViewById(R.id.name).requestFocus();
        assertEquals(form.getString(R.string.alert_email_validate_text), alert());
        dismissAlert();

        String address = newEmail("Ina");
        // An empty password fails once focus leaves the retype field, and submit stays disabled.
        fillRegistration(form, "Ina", address, "");
        form.findViewById(R.id.password).requestFocus();
        form.findViewById(R.id.password_retype).requestFocus();
        assertEquals(form.getString(R.string.alert_pwd_check_text), alert());
        dismissAlert();
        assertFalse(form.findViewById(R.id.submit).isEnabled());

        // A second account on this address is made first, so the server refuses the registration.
        String taken = newEmail("Taken");
        register("Taken", taken, "pw0");
        fillRegistration(form, "Ina", taken, "pw3");
        click(form, R.id.submit);
        // With the terms and privacy boxes unticked, submit stops at the terms alert.
        assertEquals(form.getString(R.string.alert_termsofuse_text), alert());
        dismissAlert();
        click(form, R.id.legal_check);
        click(form, R.id.privacy_check);
        click(form, R.id.submit);
        // The server's refusal is awaited. Afterwards submit is enabled again for a retry.
        waitFor(() -> alert() != null);
        assertEquals(form.getString(R.string.alert_data_text), alert());
        dismissAlert();
        assertTrue(form.findViewById(R.id.submit).isEnabled());

        fillRegistration(form, "Ina", address, "pw3");
        click(form, R.id.submit);
        Intent next = started(form, IntroActivity.class);
        assertEquals(2, next.getIntExtra("Type", 0));
        ParentUser user = user();
        assertEquals(address, user.getEmail());
        // Only the MD5 of the password is stored locally.
        assertEquals(MBClient.md5("pw3"), user.getPasswordHash());
        Store.User server = serverUser(user.getUid());
        // The consent flags dsgvo and agb must reach the server record as "1". They are polled
        // rather than checked once.
        waitFor(() -> "1".equals(server.fields.get("dsgvo")) && "1".equals(server.fields.get("agb")));
        assertEquals("Ina", server.name);

        IntroActivity intro = follow(next);
        tap(intro, R.string.btn_next);
        started(intro, TimelineActivity.class);
    }

    @Test
    public void logInShowsTheServersRefusalThenLoadsTheAccount() throws Exception {
        String email = newEmail("Lea");
        // Lea's account gets a child through MBClient directly, so a successful login must bring
        // Mia into the local Realm.
        ParentUserResult account = register("Lea", email, "pw4");
        ParentUser owner = new ParentUser();
        owner.setUid(account.getUid());
        owner.setToken(account.getTo());
        assertEquals("OK", new MBClient(owner).addChild("1500000000", "girl", "Mia", "3200", "50").getStatus());

        AuthMenuActivity welcome = start(AuthMenuActivity.class);
        tap(welcome, R.string.welcome_login);
        LoginActivity login = follow(started(welcome, LoginActivity.class));
        type(login, R.id.email, email);
        type(login, R.id.password, "wrong");
        click(login, R.id.submit);
        waitFor(() -> alert() != null);
        // The server's refusal text is shown as is, and no user is stored.
        assertEquals("wrong email or password", alert());
        assertNull(user());
        dismissAlert();

        type(login, R.id.password, "pw4");
        click(login, R.id.submit);
        started(login, TimelineActivity.class);
        ParentUser user = user();
        assertEquals("Lea", user.getName());
        assertEquals(MBClient.md5("pw4"), user.getPasswordHash());
        assertEquals("Mia", realm().where(Child.class).findFirst().getName());
        // Login also reports the app version and the device model to the server.
        assertEquals(BuildConfig.VERSION_NAME, serverUser(user.getUid()).fields.get("version"));
        assertEquals(Build.MODEL, serverUser(user.getUid()).fields.get("device"));
    }

    @Test
    public void forgotPasswordTellsOfAnUnknownEmail() throws Exception {
        String email = newEmail("Ute");
        register("Ute", email, "pw5");
        LoginActivity login = start(LoginActivity.class);
        tap(login, R.string.login_forgot);
        ForgotPasswordActivity forgot = follow(started(login, ForgotPasswordActivity.class));
        // An address that was never registered gets the login error text. The registered address
        // closes the screen and leaves a reset request for that email in the store.
        type(forgot, R.id.email, newEmail("nobody"));
        click(forgot, R.id.submit);
        waitFor(() -> alert() != null);
        assertEquals(forgot.getString(R.string.onboarding_login_2_error), alert());
        dismissAlert();

        type(forgot, R.id.email, email);
        click(forgot, R.id.submit);
        waitFor(forgot::isFinishing);
        assertTrue(BackendServer.store().passwordRequests.stream().anyMatch(r -> email.equals(r.get("email"))));
    }

    @Test
    public void changedTermsAreAcceptedFromTheTimeline() throws Exception {
        ParentUser user = logIn("Eva", "pw6");
        // Opening the timeline right after this login shows the changed-terms alert at once.
        // Confirming it opens the terms screen.
        TimelineActivity timeline = start(TimelineActivity.class);
        assertEquals(timeline.getString(R.string.alert_termsofuse_text), alert());
        confirmAlert();
        ChangedTermsOfUseActivity terms = follow(started(timeline, ChangedTermsOfUseActivity.class));
        // Ticking only the legal box is not enough: submit shows the terms alert again until
        // privacy is ticked too.
        click(terms, R.id.legal_check);
        click(terms, R.id.submit);
        assertEquals(terms.getString(R.string.alert_termsofuse_text), alert());
        dismissAlert();
        click(terms, R.id.privacy_check);
        click(terms, R.id.submit);
        waitFor(terms::isFinishing);
        // Acceptance is saved both locally in the mam preferences and on the server as dsgvo "1".
        assertTrue(app.getSharedPreferences("mam", 0).getBoolean("privacy_accepted", false));
        assertEquals("1", serverUser(user.getUid()).fields.get("dsgvo"));
    }

    @Test
    public void editProfileAndPasswordCheckTheOldPassword() throws Exception {
        ParentUser user = logIn("Kai", "pw7");
        EditProfileActivity profile = start(EditProfileActivity.class);
        assertEquals("Kai", text(profile, R.id.name));
        // Submitting with nothing changed gives the not-changed alert.
        click(profile, R.id.submit);
        assertEquals(profile.getString(R.string.alert_user_not_changed_text), alert());
        dismissAlert();
        type(profile, R.id.name, "Kim");
        // changePasswordButton opens the password fields, and a wrong old password gets the
        // password error alert.
        click(profile, R.id.changePasswordButton);
        type(profile, R.id.oldPassword, "bad");
        type(profile, R.id.newPassword, "pw8");
        click(profile, R.id.submit);
        assertEquals(profile.getString(R.string.alert_profile_error_pwd_text), alert());
        dismissAlert();

        type(profile, R.id.oldPassword, "pw7");
        click(profile, R.id.submit);
        // Success is awaited through the alert's text. Then the server and local records must both
        // hold the new name and the MD5 of the new password.
        waitFor(() -> profile.getString(R.string.alert_profile_changed_text).equals(alert()));
        Store.User server = serverUser(user.getUid());
        assertEquals("Kim", server.name);
        assertEquals(MBClient.md5("pw8"), server.pwd);
        assertEquals(MBClient.md5("pw8"), user().getPasswordHash());
        assertEquals("Kim", user().getName());
        confirmAlert();
        started(profile, TimelineActivity.class);
    }

    @Test
    public void deleteAccountRemovesItOnTheServerAndWipesTheApp() throws Exception {
        ParentUser user = logIn("Bo", "pw9");
        EditProfileActivity profile = start(EditProfileActivity.class);
        // Deletion needs the confirm alert. Afterwards the server drops the user and the app's
        // user data is cleared through ActivityManager, and each result is awaited.
        click(profile, R.id.profile_delete);
        assertEquals(profile.getString(R.string.profile_delete_text), alert());
        confirmAlert();
        waitFor(() -> serverUser(user.getUid()) == null);
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        waitFor(() -> shadowOf(manager).isApplicationUserDataCleared());
    }

    @Test
    public void logOutClearsTheUserAndShowsTheWelcomeScreen() throws Exception {
        String uid = logIn("Ole", "pw10").getUid();
        MainMenuActivity menu = start(MainMenuActivity.class);
        // Item 13 of the main menu is logout.
        shadowOf((ListView) menu.findViewById(R.id.listView)).performItemClick(13);
        LogoutActivity logout = follow(started(menu, LogoutActivity.class));
        click(logout, R.id.submit);
        Intent welcome = started(logout, AuthMenuActivity.class);
        // Logout empties ParentUser locally but keeps the account on the server.
        assertEquals(0, realm().where(ParentUser.class).findAll().size());
        assertNotNull(serverUser(uid));
        assertTrue(follow(welcome) instanceof AuthMenuActivity);
    }

    @Test
    public void languageSwitchShowsTheTranslatedStrings() throws Exception {
        logIn("Ana", "pw11");
        ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
        // Item 8 opens the language list. The menu is then paused and stopped, as it would be
        // while behind that screen.
        shadowOf((ListView) menu.get().findViewById(R.id.listView)).performItemClick(8);
        LanguageMenuActivity languages = follow(started(menu.get(), LanguageMenuActivity.class));
        menu.pause().stop();
        // Picking entry 0 closes the list and reopens it in German, whose header reads Sprache.
        shadowOf((ListView) languages.findViewById(R.id.listView)).performItemClick(0);
        assertTrue(languages.isFinishing());
        LanguageMenuActivity german = follow(started(languages, LanguageMenuActivity.class));
        assertEquals("Sprache", text(german, R.id.header_title));

        // Back on the menu, it takes the language up when it resumes.
        menu.restart().resume();
        // On resuming, the menu starts a fresh copy of itself, whose item 13 shows the German
        // logout label.
        MainMenuActivity germanMenu = follow(started(menu.get(), MainMenuActivity.class));
        ListView items = (ListView) germanMenu.findViewById(R.id.listView);
        assertEquals("Abmelden", ((TextView) items.getAdapter().getView(13, null, items).findViewById(R.id.text)).getText());
        HelpActivity help = start(HelpActivity.class);
        // The help screen's German server text is awaited.
        waitFor(() -> "Hilfe (Platzhalter).".equals(text(help, R.id.text)));

        // From the German list, entry 2 switches to Brazilian Portuguese and stores pt-BR under
        // langCodeOption.
        shadowOf((ListView) german.findViewById(R.id.listView)).performItemClick(2);
        assertEquals("Idioma", text(follow(started(german, LanguageMenuActivity.class)), R.id.header_title));
        assertEquals("pt-BR", app.getSharedPreferences(BaseActivity.LANG_PREFS, 0).getString("langCodeOption", null));
    }

    @Test
    public void helpImprintTermsAndPrivacyShowTheServersTexts() throws Exception {
        // expected[i] is the text that screens[i] must show, so the two arrays run in parallel.
        String[] expected = {"Help (placeholder).", "Imprint (placeholder).", "Terms of use (placeholder).", "Privacy policy (placeholder)."};
        Class<?>[] screens = {HelpActivity.class, HelpActivity.ImprintActivity.class,
                HelpActivity.TermsAndConditionsActivity.class, HelpActivity.PrivacyActivity.class};
        for (int i = 0; i < screens.length; i++) {
            Activity screen = start((Class<Activity>) screens[i]);
            String text = expected[i];
            // The texts come from the server and appear later, so each is awaited. All four are
            // then kept as StaticText rows.
            waitFor(() -> text.equals(text(screen, R.id.text)));
        }
        assertEquals(4, realm().where(StaticText.class).findAll().size());

        RegistrationActivity form = start(RegistrationActivity.class);
        // The registration form's terms and privacy links open the same text screens.
        click(form, R.id.legal_notes);
        started(form, HelpActivity.TermsAndConditionsActivity.class);
        click(form, R.id.privacy_notes);
        started(form, HelpActivity.PrivacyActivity.class);
    }

    @Test
    public void mainMenuEntriesOpenTheirScreens() throws Exception {
        logIn("Tim", "pw12");
        // Index i is the menu position clicked. null marks position 1, where the menu finishes
        // itself instead of starting a screen.
        Class<?>[] screens = {ShareActivity.class, null, FAQActivity.class, com.solnodor.PhotoBook.IntroActivity.class,
                ExportDataActivity.class, PartnerInviteActivity.class, SummaryActivity.class, EditProfileActivity.class,
                LanguageMenuActivity.class, HelpActivity.class, HelpActivity.ImprintActivity.class,
                HelpActivity.TermsAndConditionsActivity.class, HelpActivity.PrivacyActivity.class, LogoutActivity.class};
        for (int i = 0; i < screens.length; i++) {
            // A new menu is started for each entry, since a click may finish the menu or leave a
            // start queued on it.
            MainMenuActivity menu = start(MainMenuActivity.class);
            shadowOf((ListView) menu.findViewById(R.id.listView)).performItemClick(i);
            if (screens[i] == null) {
                assertTrue(menu.isFinishing());
                continue;
            }
            Activity screen = follow(started(menu, (Class<Activity>) screens[i]));
            // Each opened screen must stay open, and the class name labels any failure.
            assertFalse(screens[i].getSimpleName(), screen.isFinishing());
        }
    }
}
