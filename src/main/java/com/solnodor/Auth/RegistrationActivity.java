/*
 * Registers a new parent account from a form with name, email and password (each of the latter two
 * typed twice) and two consent checkboxes. The shared text watcher and each field's focus listener
 * re-run isDataValid to enable or disable the submit button, and losing focus can also raise an
 * alert. onSubmit checks the consent boxes, sends the registration through MBClient and disables
 * the buttons. On an "OK" status the callback records both acceptances, stores the user in Realm
 * and opens the screen chosen by EXTRA_NEXT_STEP. registrationInProgress links onSubmit, the
 * callback and onBackPressed, so back is ignored while a request is pending.
 */
package com.solnodor.Auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.solnodor.HelpActivity;
import com.solnodor.Network.MBClient;
import com.solnodor.Network.Model.ParentUser;
import com.solnodor.Network.Model.ParentUserResult;
import com.solnodor.Network.Model.SimpleResult;
import com.solnodor.R;
import com.solnodor.Timeline.TimelineActivity;
import com.solnodor.UI.ButtonPlus;
import com.solnodor.UI.TextViewPlus;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SignUpEvent;
import com.jalrinor.solnodor.Logger;

import io.realm.Realm;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RegistrationActivity extends AuthBaseActivity {

    private static final String TAG = Logger.makeLogTag(RegistrationActivity.class);

    /**
     * Codes read from EXTRA_NEXT_STEP in onCreate and branched on in showNextStep. Any other value
     * makes showNextStep start nothing after a successful registration.
     */
    public static final int NEXT_STEP_SHOW_INTRO = 0;
    public static final int NEXT_STEP_ADD_CHILD = 1;
    public static final int NEXT_STEP_TIMELINE = 2;

    /**
     * Intent extra keys. EXTRA_NEXT_STEP is also passed on to IntroActivity, always with
     * NEXT_STEP_TIMELINE.
     */
    public static final String EXTRA_NEXT_STEP = "Next Step";
    public static final String EXTRA_SHOW_LOGIN_OPTION = "Show Login";

    protected EditText nameField;
    protected EditText emailField;
    protected EditText emailRetypeField;
    protected EditText passwordField;
    protected EditText passwordRetypeField;
    protected ButtonPlus submitButton;
    protected int nextStep;
    /**
     * Set true just before the register call and reset to false only on the failure paths. On
     * success it stays true because the activity is replaced.
     */
    protected boolean registrationInProgress;

    /**
     * The consent boxes are not part of isDataValid, so submit can be enabled while they are
     * unchecked. onSubmit checks them and alerts instead.
     */
    CompoundButton privacyBox;
    CompoundButton legalBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        hideMainMenuButton();


        Intent startIntent = getIntent();
        // Defaults to false when the extra is absent, which hides the login button.
        boolean showLoginOption = startIntent.getBooleanExtra(EXTRA_SHOW_LOGIN_OPTION, false);
        if(showLoginOption){
            TextViewPlus descTv = (TextViewPlus)findViewById(R.id.formDescription);
            descTv.setText(R.string.onboarding_invite_2_text);
        } else {
            ButtonPlus loginButton = (ButtonPlus)findViewById(R.id.login);
            loginButton.setVisibility(View.GONE);
        }

        // A missing extra falls back to showing the intro.
        nextStep = startIntent.getIntExtra(EXTRA_NEXT_STEP, NEXT_STEP_SHOW_INTRO);

        legalBox = (CompoundButton)findViewById(R.id.legal_check);
        privacyBox = (CompoundButton)findViewById(R.id.privacy_check);

        submitButton = (ButtonPlus)findViewById(R.id.submit);
        nameField = (EditText)findViewById(R.id.name);
        nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // An empty name raises no alert; it only keeps submit disabled.
                if (!hasFocus) {
                    submitButton.setEnabled(isDataValid());
                }
            }
        });
        nameField.addTextChangedListener(textWatcher);

        emailField = (EditText)findViewById(R.id.email);
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String trimmed = emailField.getText().toString().trim();
                    emailField.setText(trimmed);
                    if (!isEmailValid(emailField)) {
                        showAlert(R.string.alert_email_validate_title, R.string.alert_email_validate_text,
                                emailField);
                    }
                }
                // Runs on both gaining and losing focus.
                submitButton.setEnabled(isDataValid());
            }
        });
        emailField.addTextChangedListener(textWatcher);

        emailRetypeField = (EditText)findViewById(R.id.email_retype);
        emailRetypeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String trimmed = emailRetypeField.getText().toString().trim();
                    emailRetypeField.setText(trimmed);
                    if (!isRetypeEmailValid()) {
                        // The mismatch alert appears only when the first email is itself valid, so
                        // an invalid first email does not produce a second alert.
                        if (isEmailValid(emailField)) {
                            showAlert(R.string.alert_email_unequal_title, R.string.alert_email_unequal_text, null);
                        }
                    }
                }
                submitButton.setEnabled(isDataValid());
            }
        });
        emailRetypeField.addTextChangedListener(textWatcher);

        passwordField = (EditText)findViewById(R.id.password);
        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // The password alert waits until the email pair is valid, so alerts come in
                    // field order.
                    if (!isPasswordValid() && isEmailDataValid()) {
                        showAlert(R.string.alert_pwd_check_title, R.string.alert_pwd_check_text, passwordField);
                    }
                }
                submitButton.setEnabled(isDataValid());
            }
        });
        passwordField.addTextChangedListener(textWatcher);

        passwordRetypeField = (EditText)findViewById(R.id.password_retype);
        passwordRetypeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Alerts only when everything above it is valid. The retype field is not
                    // passed as a focus target.
                    if (!isRetypePasswordValid() && isEmailDataValid() && isPasswordValid()) {
                        showAlert(R.string.alert_pwd_check_title, R.string.alert_pwd_check_text, null);
                    }
                }
                submitButton.setEnabled(isDataValid());
            }
        });
        passwordRetypeField.addTextChangedListener(textWatcher);

        passwordRetypeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action, such as the keyboard's done key, clears focus. That fires the
                // focus listener above, so the mismatch check runs without tapping elsewhere.
                // Returning false leaves default handling in place.
                passwordRetypeField.clearFocus();
                return false;
            }
        });
        // Sets the initial button state from the fields' contents when the screen is created.
        submitButton.setEnabled(isDataValid());

        TextView legalNotes = (TextView) findViewById(R.id.legal_notes);
        // Html.fromHtml renders markup from the string resource, and a tap anywhere on the
        // TextView opens the terms screen.
        legalNotes.setText(Html.fromHtml(getString(R.string.onboarding_register_agb)));
        legalNotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegistrationActivity.this, HelpActivity.TermsAndConditionsActivity.class);
                startActivityWithCustomAnimation(intent);
            }
        });

        TextView privacyNotes = (TextView) findViewById(R.id.privacy_notes);
        privacyNotes.setText(Html.fromHtml(getString(R.string.onboarding_register_privacy)));
        privacyNotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegistrationActivity.this, HelpActivity.PrivacyActivity.class);
                startActivityWithCustomAnimation(intent);
            }
        });
    }

    /**
     * Shared by all five fields, so any edit in any field re-evaluates the whole form.
     */
    protected TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Enable submit button only if might be valid
            submitButton.setEnabled(isDataValid());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void onBackPressed() {

        // Back presses are dropped while a registration request is pending.
        if (!registrationInProgress) {
            super.onBackPressed();
        }
    }

    protected boolean isNameValid() {
        // Only checks that the name is not empty, so a name of just spaces passes.
        return nameField.getText().length() != 0;
    }

    protected boolean isRetypeEmailValid() {
        return emailRetypeField.getText().toString().equals(emailField.getText().toString());
    }

    protected boolean isPasswordValid() {
        // Any non-empty password passes; no length or character rule is applied here.
        return passwordField.getText().length() != 0;
    }

    protected boolean isRetypePasswordValid() {
        return passwordRetypeField.getText().toString().equals(passwordField.getText().toString());
    }

    /**
     * Combines the name, email-pair and password-pair checks. The consent boxes are checked
     * separately in onSubmit.
     */
    protected boolean isDataValid() {
        return isNameValid() && isEmailDataValid() && isPasswordDataValid();
    }

    protected boolean isEmailDataValid() {
        return isEmailValid(emailField) && isRetypeEmailValid();
    }

    protected boolean isPasswordDataValid() {
        return isPasswordValid() && isRetypePasswordValid();
    }

    public void onSubmit(View v) {

        // Returns without an alert. Alerts below are shown one at a time in this order: emails,
        // passwords, terms, privacy.
        if (!isDataValid()) {
            return;
        }

        if (!isRetypeEmailValid()) {
            showAlert(R.string.alert_email_unequal_title, R.string.alert_email_unequal_text, emailRetypeField);
            return;
        }

        if (!isRetypePasswordValid()) {
            showAlert(R.string.alert_pwd_check_title, R.string.alert_pwd_check_text, passwordRetypeField);
            return;
        }

        if (!legalBox.isChecked()){
            // Both consent alerts reuse the same text with different titles.
            showAlert(R.string.menu_agb, R.string.alert_termsofuse_text, passwordRetypeField);
            return;
        }

        if (!privacyBox.isChecked()){
            showAlert(R.string.menu_privacy, R.string.alert_termsofuse_text, passwordRetypeField);
            return;
        }

        // Built with a null user because no account exists yet. The success path builds a second
        // client with the new uid and name.
        MBClient client = new MBClient(null);

        Callback<ParentUserResult> callback = new Callback<ParentUserResult>() {
            @Override
            public void success(ParentUserResult parentUserResult, Response response) {

                // Any status other than "OK" is treated as a rejection. The form is unlocked so
                // the user can edit and resubmit.
                if (!parentUserResult.getStatus().equals("OK")) {
                    // Show error alert
                    showAlert(R.string.alert_data_title, R.string.alert_data_text, null);

                    // Hide progress indicator and enable the buttons
                    findViewById(R.id.progressBar).setVisibility(View.GONE);
                    // Restores the state set at the end of onSubmit, looked up again by id.
                    findViewById(R.id.submit).setEnabled(true);
                    findViewById(R.id.login).setEnabled(true);
                    registrationInProgress = false;

                } else {
                    // A successful sign-up is logged here, and a failed one in the network failure
                    // branch. A non-"OK" status logs neither.
                    Answers.getInstance().logSignUp(new SignUpEvent().putSuccess(true));

                    // save the privacy acceptance
                    getSharedPreferences("mam", Context.MODE_PRIVATE).edit().putBoolean("privacy_accepted", true).apply();

                    // A plain ParentUser with only uid and name, separate from the Realm copy,
                    // identifies the new account to the accept calls.
                    ParentUser user = new ParentUser();
                    user.setUid(parentUserResult.getUid());
                    user.setName(parentUserResult.getName());
                    final MBClient client = new MBClient(user);

                    // The accept calls are fire-and-forget. Failures are only logged and reported,
                    // and navigation does not wait for them.
                    client.acceptPrivacy(new Callback<SimpleResult>() {
                        @Override
                        public void success(SimpleResult simpleResult, Response response) {
                            Logger.debug(TAG, "privacy - success");
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Logger.debug(TAG, "privacy - failure");
                            Crashlytics.logException(error);
                        }
                    });

                    client.acceptAgb(new Callback<SimpleResult>() {
                        @Override
                        public void success(SimpleResult simpleResult, Response response) {
                            Logger.debug(TAG, "privacy - success");
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Logger.debug(TAG, "privacy - failure");
                            Crashlytics.logException(error);
                        }
                    });

                    // Stores the user and navigates right after starting the accept calls, without
                    // waiting for their responses.
                    saveParentUser(parentUserResult);
                    showNextStep();
                }
            }

            @Override
            public void failure(RetrofitError error) {

                Logger.e(TAG, error.getMessage(), error);
                // Network-level failure. It is reported, the user gets a network alert, and the
                // form is unlocked as in the rejected-status branch.
                Crashlytics.logException(error);

                // Show network error alert
                showAlert(R.string.alert_network_failure_title, R.string.alert_network_failure_text, null);

                // Hide progress indicator and enable the buttons
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                findViewById(R.id.submit).setEnabled(true);
                findViewById(R.id.login).setEnabled(true);
                registrationInProgress = false;

                Answers.getInstance().logSignUp(new SignUpEvent().putSuccess(false));
            }
        };

        // The flag is set before the request starts, and the buttons are disabled right after.
        // Both callback failure paths undo this.
        registrationInProgress = true;
        // The email is sent as the field holds it, trimmed only if the field lost focus. The
        // password is the raw field text.
        client.register(nameField.getText().toString(), emailField.getText().toString(), passwordField.getText().toString(), callback);

        // Show progress indicator and disable the buttons
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        findViewById(R.id.submit).setEnabled(false);
        findViewById(R.id.login).setEnabled(false);
    }

    /**
     * Opens a Realm for this call only and closes it after the commit. The object is created
     * inside the transaction, as Realm requires for writes. Name and email come from the form
     * fields, not the server reply. The uid and the getTo value come from the response, and the
     * password is stored as MBClient.md5 of the field text.
     */
    public void saveParentUser(ParentUserResult registrationData) {
        // Save Parent Information to a shared database
        Realm databaseRealm = Realm.getInstance(getApplicationContext());
        databaseRealm.beginTransaction();
        ParentUser user = databaseRealm.createObject(ParentUser.class);
        user.setName(nameField.getText().toString());
        user.setUid(registrationData.getUid());
        user.setToken(registrationData.getTo());
        user.setEmail(emailField.getText().toString());
        user.setPasswordHash(MBClient.md5(passwordField.getText().toString()));
        databaseRealm.commitTransaction();
        databaseRealm.close();
    }

    public void showNextStep() {
        // Both intro variants open IntroActivity with a different EXTRA_TYPE and tell it to
        // continue to the timeline. The clear-task flags remove this activity and the back stack,
        // so back cannot return to the form.
        if (nextStep == NEXT_STEP_SHOW_INTRO) {
            // Show the intro sequence
            Intent intent = new Intent(this, IntroActivity.class);
            intent.putExtra(EXTRA_NEXT_STEP, NEXT_STEP_TIMELINE);
            intent.putExtra(IntroActivity.EXTRA_TYPE, IntroActivity.TYPE_INTRO);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivityWithCustomAnimation(intent);

        } else if (nextStep == NEXT_STEP_ADD_CHILD) {
            // Show the intro sequence
            Intent intent = new Intent(this, IntroActivity.class);
            intent.putExtra(EXTRA_NEXT_STEP, NEXT_STEP_TIMELINE);
            intent.putExtra(IntroActivity.EXTRA_TYPE, IntroActivity.TYPE_ADD_CHILDREN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivityWithCustomAnimation(intent);
        } else if (nextStep == NEXT_STEP_TIMELINE) {
            Intent intent = new Intent(this, TimelineActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivityWithCustomAnimation(intent);
        }
    }


    /**
     * No clear flags are set, so pressing back on the login screen returns to this form.
     */
    public void onLogin(View v) {

        // Switch to the login screen
        Intent intent = new Intent(this, LoginActivity.class);
        startActivityWithCustomAnimation(intent);
    }
}
