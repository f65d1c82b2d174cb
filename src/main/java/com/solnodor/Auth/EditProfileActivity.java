/*
 * Profile editor for the logged-in user. It loads name and email from the stored user with a token
 * and re-checks the form on every keystroke and focus change to enable the submit button. It can
 * also reveal old and new password fields. On submit it verifies the old password against the
 * stored hash, sends only real changes to the server, and writes them to the local user after an
 * "OK" reply. A delete option asks for confirmation and, after a successful server delete, wipes
 * the app's data on KitKat or later.
 */
package com.solnodor.Auth;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solnodor.Network.Analytics;
import com.solnodor.Network.MBClient;
import com.solnodor.Network.Model.ParentUser;
import com.solnodor.Network.Model.SimpleResult;
import com.solnodor.R;
import com.solnodor.Timeline.TimelineActivity;
import com.solnodor.UI.ButtonPlus;
import com.crashlytics.android.Crashlytics;
import com.jalrinor.solnodor.Logger;

import io.realm.Realm;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The activity is the TextWatcher for all four fields, so any edit in them runs isDataValid again.
 */
public class EditProfileActivity extends AuthBaseActivity implements TextWatcher {

    private static final String TAG = Logger.makeLogTag(EditProfileActivity.class);
    protected EditText  nameField;
    protected EditText  emailField;
    protected EditText  oldPasswordField;
    protected EditText  newPasswordField;
    /**
     * Kept as a field because the text and focus listeners toggle it; it is the same view as
     * R.id.submit, which onSubmit looks up.
     */
    protected ButtonPlus submitButton;
    protected View deleteView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_auth_edit_profile);

        hideMainMenuButton();

        setTitle(R.string.menu_profile);
        TextView titleView = (TextView) findViewById(R.id.header_title);
        titleView.setText(R.string.menu_profile);

        // The button must be found before loadProfile fills the fields, because setText fires the
        // text watcher, which enables or disables this button.
        submitButton = (ButtonPlus) findViewById(R.id.submit);
        deleteView = findViewById(R.id.profile_delete);

        nameField = (EditText) findViewById(R.id.name);
        nameField.addTextChangedListener(this);

        emailField = (EditText) findViewById(R.id.email);
        // On focus loss, an invalid address raises an alert whose OK returns focus to the email
        // field. The button state is refreshed on every focus change.
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!isEmailValid(emailField)) {
                        showAlert(R.string.alert_email_validate_title,
                                R.string.alert_email_validate_text, emailField);
                    }
                }
                submitButton.setEnabled(isDataValid());
            }
        });
        emailField.addTextChangedListener(this);

        oldPasswordField = (EditText) findViewById(R.id.oldPassword);
        oldPasswordField.addTextChangedListener(this);

        newPasswordField = (EditText) findViewById(R.id.newPassword);
        newPasswordField.addTextChangedListener(this);

        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                (new AlertDialog.Builder(EditProfileActivity.this)
                        .setMessage(R.string.profile_delete_text)
                        .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the Yes button deletes; No closes the dialog without
                                // further action.
                                deleteProfile(EditProfileActivity.this);
                            }
                        })
                        .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                ).show();
            }
        });

        loadProfile();
        Analytics.trackScreenView(this, R.string.menu_profile);
    }

    /**
     * Sends the delete request for the stored user with a token. Success wipes the app's local
     * data through ActivityManager on API 19 and later. On older versions, and on failure, the
     * result is only logged.
     */
    private void deleteProfile(final EditProfileActivity activity) {
        Realm realm = Realm.getInstance(getApplicationContext());
        ParentUser parentUser = realm.where(ParentUser.class).not().equalTo("token", "").findFirst();

        MBClient client = new MBClient(parentUser);
        client.deleteUser(new Callback<SimpleResult>() {
            @Override
            public void success(SimpleResult simpleResult, Response response) {

                Logger.debug(TAG, "delete - success");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    ActivityManager mgr = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                    if (mgr != null) {
                        mgr.clearApplicationUserData();
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {

                Logger.debug(TAG, "delete - failure");
                Crashlytics.logException(error);
            }
        });
    }

    public boolean isDataValid() {
        boolean dataValid = isEmailValid(emailField)
                && nameField.getText() != null && !nameField.getText().toString().equals("");

        if (oldPasswordField.getVisibility() == View.VISIBLE) {
            dataValid = dataValid && oldPasswordField.getText() != null
                    && !oldPasswordField.getText().toString().equals("")
                    && newPasswordField.getText() != null
                    && !newPasswordField.getText().toString().equals("");
        }

        return dataValid;
    }

    /**
     * Both password fields switch together between visible and invisible. Because they always move
     * together, isDataValid and onSubmit can each read one field's visibility to tell whether a
     * password change is requested.
     */
    public void onChangePassword(View view) {
        if (oldPasswordField.getVisibility() == View.VISIBLE) {
            oldPasswordField.setVisibility(View.INVISIBLE);
            newPasswordField.setVisibility(View.INVISIBLE);
        } else {
            oldPasswordField.setVisibility(View.VISIBLE);
            newPasswordField.setVisibility(View.VISIBLE);
        }
        submitButton.setEnabled(isDataValid());
    }

    /**
     * The email is validated first; an invalid address stops here with an alert that focuses the
     * field.
     */
    public void onSubmit(View view) {
        if (!isEmailValid(emailField)) {
            showAlert(R.string.alert_email_validate_title,
                    R.string.alert_email_validate_text, emailField);
            return;
        }

        // The Realm stays open while the request runs because parentUser is a live object updated
        // in the callback; every branch below closes it.
        final Realm realm = Realm.getInstance(getApplicationContext());
        final ParentUser parentUser = realm.where(ParentUser.class).not().equalTo("token", "").findFirst();
        final String name = nameField.getText().toString();
        final String email = emailField.getText().toString();
        // The password sent is the md5 value of the new password when the fields are shown,
        // otherwise the stored hash unchanged, so a name or email edit keeps the current password.
        final String pwd = newPasswordField.getVisibility() == View.VISIBLE ? MBClient.md5(newPasswordField.getText().toString()) : parentUser.getPasswordHash();

        // A password change requires the old password's md5 value to equal the stored hash.
        // Otherwise an alert focuses the old field and the Realm is closed before returning.
        if (newPasswordField.getVisibility() == View.VISIBLE && !MBClient.md5(oldPasswordField.getText().toString()).equals(parentUser.getPasswordHash())) {
            showAlert(R.string.alert_profile_error_pwd_title, R.string.alert_profile_error_pwd_text, oldPasswordField);
            realm.close();
            return;
        }

        // Nothing is sent unless the name, email or password differs from the stored user. Editing
        // only the name sends all three values, with the stored hash as password. Entering the
        // current password as the new one, with the same name and email, counts as unchanged.
        if (!name.equals(parentUser.getName()) || !email.equals(parentUser.getEmail()) || !pwd.equals(parentUser.getPasswordHash())) {
            Analytics.trackButtonEvent(this, "Confirm [Your profile]");
            MBClient client = new MBClient(parentUser);
            final View submitView = findViewById(R.id.submit);
            final View progressView = findViewById(R.id.progressBar);
            final View changePasswordView = findViewById(R.id.changePasswordButton);
            client.editProfile(name, email, pwd, new Callback<SimpleResult>() {
                @Override
                public void success(SimpleResult simpleResult, Response response) {
                    if (simpleResult.getStatus().equals("OK")) {
                        // Local data is updated only after an "OK" reply, inside a transaction, so
                        // the stored user matches what the server accepted.
                        realm.beginTransaction();
                        parentUser.setName(name);
                        parentUser.setEmail(email);
                        parentUser.setPasswordHash(pwd);
                        realm.commitTransaction();

                        (new AlertDialog.Builder(EditProfileActivity.this))
                                .setTitle(R.string.alert_profile_changed_title)
                                .setMessage(R.string.alert_profile_changed_text)
                                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(EditProfileActivity.this, TimelineActivity.class);
                                        // If a timeline is already in the task, CLEAR_TOP removes
                                        // the screens above it, including this one.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivityWithCustomAnimation(intent);
                                    }
                                }).show();

                        // The dialog's button does not use Realm, so the Realm is closed as soon
                        // as the dialog is shown.
                        realm.close();


                    } else {
                        // Any status other than "OK" is shown as a network failure, and the form
                        // is unlocked for another try.
                        showAlert(R.string.alert_network_failure_title, R.string.alert_network_failure_text, null);
                        progressView.setVisibility(View.GONE);

                        submitView.setEnabled(true);
                        changePasswordView.setEnabled(true);
                        realm.close();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    Logger.e(TAG, error.getMessage(), error);
                    Crashlytics.logException(error);
                    showAlert(R.string.alert_network_failure_title, R.string.alert_network_failure_text, null);
                    progressView.setVisibility(View.GONE);

                    submitView.setEnabled(true);
                    changePasswordView.setEnabled(true);
                    realm.close();
                }
            });

            // The progress bar and the locked buttons are set after the call is handed to the
            // client; each callback branch unlocks them again.
            progressView.setVisibility(View.VISIBLE);

            submitView.setEnabled(false);
            changePasswordView.setEnabled(false);

        } else {
            showAlert(R.string.alert_user_not_changed_title, R.string.alert_user_not_changed_text, null);
            realm.close();
        }
    }

    /**
     * Fills name and email from the stored user with a token; with no such user, the fields keep
     * their layout contents. The password fields are never prefilled.
     */
    public void loadProfile() {
        Realm realm = Realm.getInstance(getApplicationContext());
        ParentUser parentUser = realm.where(ParentUser.class).not().equalTo("token", "").findFirst();

        if (parentUser != null) {
            String name = parentUser.getName();
            String email = parentUser.getEmail();

            nameField.setText(name);
            emailField.setText(email);
        }

        realm.close();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every keystroke in any watched field re-runs the full validation.
        submitButton.setEnabled(isDataValid());
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
