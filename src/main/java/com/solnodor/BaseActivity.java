/*
 * Base activity for the app's screens. It applies the user's stored language before each screen
 * builds, and it restarts a screen whose default locale changed while that screen was paused. It
 * also wires the shared header: the hamburger, the left and right buttons, and the title. It
 * supplies slide-animated navigation helpers, resource lookups whose names are built from a
 * numeric kind, and date patterns chosen by language code. onCreate localizes and starts a
 * background check of the partner state on the server, which writes results to Realm and posts
 * navigation back to the main thread. onStart wires the header after the subclass has set its
 * layout, and onResume compares locales.
 */
package com.solnodor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solnodor.Network.DataSynchronizer;
import com.solnodor.Network.MBClient;
import com.solnodor.Network.Model.ParentUser;
import com.solnodor.Network.Model.Partner;
import com.solnodor.Network.Model.PartnerResult;
import com.solnodor.Partner.IncomingInviteActivity;
import com.solnodor.Partner.InviteAcceptedActivity;
import com.solnodor.Timeline.TimelineActivity;
import com.solnodor.UI.ButtonPlus;
import com.jalrinor.solnodor.Logger;

import io.realm.Realm;

import java.util.List;
import java.util.Locale;

public class BaseActivity extends Activity {
    /**
     * The header constants are negative so they cannot be confused with string resource ids, which
     * the setters otherwise pass straight to setText.
     */
    public static final int HEADER_MENU_BUTTON = -1;
    public static final int HEADER_ICON_BUTTON = -2;
    public static final int HEADER_NO_BUTTON = -3;
    public static final int HEADER_BACK_BUTTON = -4;
    public static final int HEADER_DEFAULT = -5;

    // preferences
    public static final String LANG_PREFS = "LanguageOptions";

    /**
     * Default locale captured in onCreate after localizeActivity has run, so onResume can tell
     * whether the language was switched while this screen was in the background.
     */
    private Locale startedLocale = null;

    /**
     * Last value passed to setLeftButtonTitle. HEADER_DEFAULT means the subclass never set the
     * left button, and onStart uses that to pick a back button.
     */
    private int leftButtonState = HEADER_DEFAULT;

    /**
     * Built from the runtime class, so each subclass logs under its own name.
     */
    protected final String TAG = Logger.makeLogTag(getClass().getSimpleName());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // Runs before startedLocale is captured, so the captured locale already reflects the
        // stored language.
        localizeActivity();

        if (startedLocale == null)
            startedLocale = Locale.getDefault();

        // The task runs off the main thread and reports back through runOnUiThread. Subclasses can
        // override canCheckForInvites to return false and skip it.
        if (canCheckForInvites())
            new CheckInvitesTask().execute(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");

        Realm r = Realm.getInstance(getApplicationContext());
        r.close();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");

        // Looked up in the layout the subclass set in its onCreate, which must contain the header
        // views. onStart runs after onCreate, so that layout is already in place.
        ImageButton itemButton = (ImageButton) findViewById(R.id.header_humburger);
        itemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close the menu instead of opening another one on top of it
                if (BaseActivity.this instanceof MainMenuActivity) {
                    BaseActivity.this.finish();
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                } else {
                    Intent intent = new Intent(BaseActivity.this, MainMenuActivity.class);
                    startActivityWithCustomAnimation(intent);
                }
            }
        });

        // Screens that set the left button in onCreate keep their choice. The others get a back
        // button, except the timeline and the main menu.
        if (leftButtonState == HEADER_DEFAULT &&
                (!(this instanceof TimelineActivity) && !(this instanceof MainMenuActivity)))
            setLeftButtonTitle(HEADER_BACK_BUTTON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // If another screen changed Locale.getDefault() while this one was paused, the two locales
        // differ, and refresh rebuilds this screen so it shows strings in the new language.
        if (!startedLocale.equals(Locale.getDefault())) {
            refresh();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the reverse of the forward slide used by startActivityWithCustomAnimation.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Default forward transition: the new screen slides in from the right while this one slides
     * out to the left.
     */
    public void startActivityWithCustomAnimation(Intent i) {
        startActivityWithCustomAnimation(i, R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void startActivityWithCustomAnimation(Intent i, int inAnim, int outAnim) {
        startActivity(i);
        // overridePendingTransition must come right after startActivity so it applies to that
        // transition.
        overridePendingTransition(inAnim, outAnim);
    }

    public void hideMenuButton() {
        setRightButtonTitle(HEADER_NO_BUTTON);
    }

    @Override
    public void setTitle(int titleId) {
        TextView textTitle = (TextView) findViewById(R.id.header_title);
        textTitle.setText(titleId);
    }

    public void showTimeline() {
        Intent i = new Intent(this, TimelineActivity.class);
        // CLEAR_TOP finishes any activities stacked above an existing timeline in the task, so the
        // user returns to the timeline instead of piling up another copy.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityWithCustomAnimation(i);
    }

    public void showTimeline(int position) {
        Intent i = new Intent(this, TimelineActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tab index that TimelineActivity reads to choose the visible tab.
        i.putExtra(TimelineActivity.EXTRA_ACTIVE_TAB, position);
        startActivityWithCustomAnimation(i);
    }

    /**
     * Same as the one-argument overload, but the caller chooses the transition animations.
     */
    public void showTimeline(int position, int inAnim, int outAnim) {
        Intent i = new Intent(this, TimelineActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra(TimelineActivity.EXTRA_ACTIVE_TAB, position);
        startActivity(i);
        overridePendingTransition(inAnim, outAnim);
    }

    protected void localizeActivity() {
        Locale locale = this.getResources().getConfiguration().locale;
        String appLang = this.getLangCode();

        // Reapplies the locale only when the stored code differs from the configuration's
        // language. Example: stored "de" and configuration "en" switch the default locale and the
        // base resources to German before the subclass inflates its layout. "pt-BR" never equals a
        // two-letter language, so it is reapplied on every call.
        if (!appLang.equals(locale.getLanguage())) {
            locale = new Locale(appLang);
            // Locale("pt-BR") would take the whole string as the language, so the language "pt"
            // and the country "BR" are split out.
            if (appLang.equals("pt-BR"))
                locale = new Locale("pt", "BR");
            Logger.debug(TAG, "localizeActivity" + locale);
            // Also changes Locale.getDefault(), which onResume compares and FAQActivity.loadData
            // reads.
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            Resources resources = this.getBaseContext().getResources();
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
    }

    /**
     * Relaunches the same intent and finishes this instance with no animation, so the screen
     * appears redrawn in place under the new locale.
     */
    protected void refresh() {
        Intent intent = getIntent();
        startActivity(intent);
        overridePendingTransition(0, 0);
        this.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    // region Header stuff
    public void onRightButtonClick(View view) {
        // Override in sub classes
    }

    protected ButtonPlus getRightHeaderButton() {
        return ((ButtonPlus) findViewById(R.id.header_right_button));
    }

    /**
     * The right button and the hamburger share one slot, and at most one of them is shown.
     * HEADER_MENU_BUTTON shows only the hamburger, and HEADER_NO_BUTTON hides both. Any other
     * value is used as a string resource id for the button text.
     */
    public void setRightButtonTitle(int title) {
        ButtonPlus rightButton = getRightHeaderButton();
        if (title == HEADER_MENU_BUTTON) {
            rightButton.setVisibility(View.INVISIBLE);
            findViewById(R.id.header_humburger).setVisibility(View.VISIBLE);
        } else if (title == HEADER_NO_BUTTON) {
            rightButton.setVisibility(View.INVISIBLE);
            findViewById(R.id.header_humburger).setVisibility(View.INVISIBLE);
        } else {
            rightButton.setText(title);
            rightButton.setVisibility(View.VISIBLE);
            findViewById(R.id.header_humburger).setVisibility(View.INVISIBLE);
        }
    }

    protected ButtonPlus getLeftHeaderButton() {
        return ((ButtonPlus) findViewById(R.id.header_left_button));
    }

    /**
     * Works like the right slot, but the left button pairs with the header icon.
     * HEADER_BACK_BUTTON also sets the back text, the arrow drawable and left gravity. The value
     * is stored in leftButtonState in every branch.
     */
    public void setLeftButtonTitle(int title) {
        ButtonPlus leftButton = getLeftHeaderButton();
        if (title == HEADER_ICON_BUTTON) {
            leftButton.setVisibility(View.INVISIBLE);
            findViewById(R.id.header_icon).setVisibility(View.VISIBLE);
        } else if (title == HEADER_NO_BUTTON) {
            leftButton.setVisibility(View.INVISIBLE);
            findViewById(R.id.header_icon).setVisibility(View.INVISIBLE);
        } else if (title == HEADER_BACK_BUTTON) {
            leftButton.setVisibility(View.VISIBLE);
            leftButton.setText(R.string.btn_back);
            leftButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.back_arrow, 0, 0, 0);
            leftButton.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
            findViewById(R.id.header_icon).setVisibility(View.INVISIBLE);
        }
        else {
            leftButton.setText(title);
            leftButton.setVisibility(View.VISIBLE);
            findViewById(R.id.header_icon).setVisibility(View.INVISIBLE);
        }
        leftButtonState = title;
    }

    /**
     * Default left-button action closes this screen with the backward slide. Subclasses can
     * override it.
     */
    public void onLeftButtonClick(View view) {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    // Override in sub classes
    public void onIconButtonClick(View view) {
        // Only the main menu reacts here: tapping the icon closes the menu. Other screens do
        // nothing unless they override this method.
        if (this instanceof MainMenuActivity) {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }
    // endregion

    // region Milestones & Protocols
    public int getMilestoneColor(int kind) {
        // The resource name comes from the kind: kind 5 looks up the color "milestone.5".
        // getIdentifier returns 0 for an unknown name, and getColor then throws
        // Resources.NotFoundException.
        return getResources().getColor(getResources().getIdentifier("milestone." + kind, "color", getPackageName()));
    }

    public String getMilestoneTitle(int kind) {
        // we need to use different configuration for getString for switched activities!
        Resources res = getBaseContext().getResources();
        // Copies this activity's configuration onto the base context's resources, so the language
        // set by localizeActivity applies to the string lookup.
        res.updateConfiguration(getResources().getConfiguration(), res.getDisplayMetrics());
        return getResources().getString(getResources().getIdentifier("milestone." + kind, "string", getPackageName()));
    }

    public Drawable getMilestoneIcon(int kind) {
        Resources resources = getResources();
        // Drawable names use underscores, for example "milestone_icon_5" for kind 5.
        return resources.getDrawable(resources.getIdentifier("milestone_icon_" + kind , "drawable", getPackageName()));
    }

    public int getProtocolColor(int kind){
        Resources resources = getResources();
        return resources.getColor(resources.getIdentifier("protocol." + kind, "color", getPackageName()));
    }

    public String getProtocolTitle(int kind) {
        Resources res = getBaseContext().getResources();
        // Same configuration sync as getMilestoneTitle. Protocol titles are stored under "note."
        // plus the kind, for example "note.2".
        res.updateConfiguration(getResources().getConfiguration(), res.getDisplayMetrics());
        Resources resources = getResources();
        return resources.getString(resources.getIdentifier("note." + kind, "string", getPackageName()));
    }

    public Drawable getProtocolIcon(int kind){
        Resources resources = getResources();
        return resources.getDrawable(resources.getIdentifier("protocol_icon_" + kind , "drawable", getPackageName()));
    }
    // endregion

    // region User settings
    public String getLangCode() {
        SharedPreferences prefs = getSharedPreferences(LANG_PREFS, MODE_PRIVATE);
        // Reads key "langCodeOption". The fallback is the current configuration's language, which
        // localizeActivity may itself have set.
        return prefs.getString("langCodeOption", getResources().getConfiguration().locale.getLanguage());
    }

    public String getShortDateFormat() {
        // Only the exact code "en" gets the month-first slash pattern. Every other code, such as
        // "de" or "pt-BR", gets the day-first dotted pattern.
        return (getLangCode().equals("en")) ? "MM/dd/yy" : "dd.MM.yy";
    }

    public String getMediumDateFormat() {
        return (getLangCode().equals("en")) ? "MMM dd, yyyy" : "dd MMM yyyy";
    }

    public String getDateTimeFormat() {
        // English uses a 12-hour clock with an AM/PM marker; every other code uses a 24-hour
        // clock.
        return (getLangCode().equals("en")) ? "MMM dd, yyyy, h:mm a" : "dd.MM.yyyy HH:mm";
    }

    public String getTimeFormat() {
        return (getLangCode().equals("en")) ? "h:mm a" : "HH:mm";
    }
    // endregion

    // region Partner invite handling
    public void showPartnerInvitation(final int pid) {
        // Called from CheckInvitesTask's worker thread, so starting the activity is posted to the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(BaseActivity.this, IncomingInviteActivity.class);
                intent.putExtra(IncomingInviteActivity.EXTRA_PID, pid);
                BaseActivity.this.startActivityWithCustomAnimation(intent);
            }
        });
    }

    public void showPartnerInvitationAccepted() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(BaseActivity.this, InviteAcceptedActivity.class);
                BaseActivity.this.startActivityWithCustomAnimation(intent);
            }
        });
    }

    public boolean canCheckForInvites() {
        // Returns true by default, so every screen runs the check unless a subclass overrides
        // this.
        return true;
    }

    public class CheckInvitesTask extends AsyncTask<Integer, Void, Void> {
        /**
         * Records the failure caught in doInBackground.
         */
        private Throwable exception;

        /**
         * Runs on a worker thread with its own Realm instance, because Realm instances are bound
         * to the thread that opened them. It compares the server's partner state with the first
         * local Partner row and writes any change in a transaction.
         */
        protected Void doInBackground(Integer... id) {
            Realm r = null;
            try {
                r = Realm.getInstance(getApplicationContext());

                // Only a user whose token is not empty can call the server. Without such a user
                // the task closes Realm and ends.
                ParentUser user = r.where(ParentUser.class)
                        .not()
                        .equalTo("token", "")
                        .findFirst();

                if (user == null) {
                    r.close();
                    return null;
                }

                // Snapshot of the local partner taken before the network call, used to decide
                // whether the server state is new.
                Partner prt = r.where(Partner.class).findFirst();

                PartnerResult result = new MBClient(user).getPartner();
                // Any status other than "OK" leaves local data untouched.
                if (result.getStatus().equals("OK")) {

                    // invitation
                    if (result.getState() == 4 && prt == null) {
                        // State 4 acts only when no partner row exists yet, so repeated checks
                        // neither create duplicates nor show the invitation again.
                        r.beginTransaction();
                        Partner partner = r.createObject(Partner.class);
                        partner.setPid(result.getPid());
                        partner.setState(result.getState());
                        partner.setName(result.getName());
                        r.commitTransaction();
                        // notify UI
                        showPartnerInvitation(result.getPid());
                    }
                    // invite is accepted
                    else if (result.getState() == 3 && (prt == null || prt.getState() != 3)) {
                        // State 3 acts only until the local row holds 3, so later checks skip it.
                        // An existing row is updated; otherwise a new row is created from the
                        // server's pid and name.
                        Partner partner = r.where(Partner.class).findFirst();
                        r.beginTransaction();

                        if (partner != null) {
                            partner.setState(3);
                        } else {
                            partner = r.createObject(Partner.class);
                            partner.setName(result.getName());
                            partner.setState(3);
                            partner.setPid(result.getPid());
                        }
                        r.commitTransaction();
                        // update sharing diaries
                        DataSynchronizer ds = DataSynchronizer.getInstance();
                        ds.invalidateSyncState();
                        ds.doSync(null);
                        // notify UI
                        showPartnerInvitationAccepted();
                    }
                    else if (result.getState() == 2) {
                        // State 2 deletes every local Partner row. Realm allows changes only
                        // inside a write transaction, hence the begin and commit.
                        r.beginTransaction();
                        r.where(Partner.class).findAll().clear();
                        r.commitTransaction();
                    }
                    else if (result.getState() == 0) {
                        r.beginTransaction();
                        // State 0 also deletes every Partner row, inside its own transaction.
                        List partners = r.where(Partner.class).findAll();
                        if (partners.size() > 0)
                            partners.clear();
                        r.commitTransaction();
                    }
                }

                // Closes Realm on the normal path. The no-user path closed it before returning
                // early.
                r.close();
            } catch (Throwable e) {
                this.exception = e;
                Log.v("INVITES", "ERROR: " + e.getMessage());
                Log.e(TAG, e.getMessage(), e);
                // Closing the last reference also ends a write transaction the error left open.
                if (r != null)
                    r.close();
            }

            return null;
        }

    }
    // endregion
}
