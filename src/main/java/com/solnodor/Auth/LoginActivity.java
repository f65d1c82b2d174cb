/*
 * Signs a parent in and prepares the local data before the timeline opens. onSubmit trims and
 * checks the e-mail, then calls doLogin with the app version and device model. On an OK status it
 * writes a ParentUser to Realm, and DataLoader fetches the account. The field loginInProgress,
 * kept by setInProgress, shows the spinner, disables the button and blocks Back while the request
 * runs. A non-OK status or a network failure clears that state and shows an alert, so the user
 * stays here and can try again.
 */
package com.solnodor.Auth;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solnodor.BuildConfig;
import com.solnodor.Network.DataLoader;
import com.solnodor.Network.DataSynchronizer;
import com.solnodor.Network.MBClient;
import com.solnodor.Network.Model.ParentUser;
import com.solnodor.Network.Model.ParentUserResult;
import com.solnodor.R;
import com.solnodor.Timeline.TimelineActivity;
import com.crashlytics.android.Crashlytics;
import com.jalrinor.solnodor.Logger;

import io.realm.Realm;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Logs in with e-mail and password, stores the user like a registration does, loads the
 * account's data with DataLoader and then shows the timeline. Leads to ForgotPasswordActivity.
 */
public class LoginActivity extends AuthBaseActivity {

    private static final String TAG = Logger.makeLogTag(LoginActivity.class);

    protected EditText emailField;
    protected EditText passwordField;
    protected boolean loginInProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        hideMainMenuButton();
        ((TextView) findViewById(R.id.header_title)).setText(R.string.onboarding_login_title);

        emailField = (EditText) findViewById(R.id.email);
        passwordField = (EditText) findViewById(R.id.password);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a login runs, so the screen stays until a callback answers.
        if (!loginInProgress) {
            super.onBackPressed();
        }
    }

    public void onForgotPassword(View view) {
        startActivityWithCustomAnimation(new Intent(this, ForgotPasswordActivity.class));
    }

    public void onSubmit(View view) {
        // The trimmed text is written back, so the check and the request both use the address
        // without surrounding spaces.
        emailField.setText(emailField.getText().toString().trim());
        if (!isEmailValid(emailField)) {
            showAlert(R.string.alert_email_validate_title, R.string.alert_email_validate_text, emailField);
            return;
        }
        final String email = emailField.getText().toString();
        // The password is sent exactly as typed; it is not trimmed.
        final String password = passwordField.getText().toString();

        setInProgress(true);
        new MBClient(null).doLogin(email, password, BuildConfig.VERSION_NAME, Build.MODEL, new Callback<ParentUserResult>() {
            @Override
            public void success(ParentUserResult result, Response response) {
                if (!"OK".equals(result.getStatus())) {
                    setInProgress(false);
                    // The in-progress state is cleared first so the button works again, and the
                    // server's err text becomes the alert body.
                    showAlert(getString(R.string.login_failed_title), result.getErr(), passwordField);
                    return;
                }
                // The in-progress state stays on through saving and loading, so Back stays blocked
                // until the timeline starts.
                saveParentUser(result, email, password);
                loadData();
            }

            @Override
            public void failure(RetrofitError error) {
                Logger.e(TAG, error.getMessage(), error);
                Crashlytics.logException(error);
                setInProgress(false);
                showAlert(R.string.alert_network_failure_title, R.string.alert_network_failure_text);
            }
        });
    }

    protected void setInProgress(boolean inProgress) {
        loginInProgress = inProgress;
        findViewById(R.id.progressBar).setVisibility(inProgress ? View.VISIBLE : View.GONE);
        findViewById(R.id.submit).setEnabled(!inProgress);
    }

    /**
     * Creates a new ParentUser row inside one transaction; it does not look for or replace an
     * existing row. The result's to value is stored as token, and only the MD5 of the password is
     * kept here.
     */
    public void saveParentUser(ParentUserResult result, String email, String password) {
        Realm realm = Realm.getInstance(getApplicationContext());
        realm.beginTransaction();
        ParentUser user = realm.createObject(ParentUser.class);
        user.setName(result.getName());
        user.setUid(result.getUid());
        user.setToken(result.getTo());
        user.setEmail(email);
        user.setPasswordHash(MBClient.md5(password));
        realm.commitTransaction();
    }

    /**
     * Loads the account's children, entries, trivia and partner, then its pictures, and shows the
     * timeline. Errors of single requests are logged; the timeline shows what did load.
     */
    protected void loadData() {
        DataLoader loader = new DataLoader(this);
        loader.setResultListener(new DataLoader.DataLoaderResultListener() {
            @Override
            public void onLoadingFinished(DataLoader loader) {
                // Images are requested only once the loader reports that loading has finished.
                DataSynchronizer.getInstance().loadImagesAfterDataLoader();
                showTimeline();
            }

            @Override
            public void onLoadingError(DataLoader loader, RetrofitError error, String message) {
                // The error is only logged; this callback does not start the timeline itself.
                Logger.debug(TAG, "loading failed: " + message);
            }
        });
        try {
            loader.loadData();
        } catch (Exception e) {
            // If starting the load throws, the exception is reported and the timeline opens anyway
            // with whatever is stored.
            Crashlytics.logException(e);
            showTimeline();
        }
    }

    protected void showTimeline() {
        Intent intent = new Intent(this, TimelineActivity.class);
        // NEW_TASK with CLEAR_TASK removes the login screens, so Back from the timeline does not
        // lead here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivityWithCustomAnimation(intent);
    }
}
