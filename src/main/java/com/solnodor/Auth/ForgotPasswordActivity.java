/*
 * Password-reset screen that sends an entered email address to the server. The submit button is
 * enabled only while the field holds a valid address; this is rechecked after each edit and on
 * focus changes, and losing focus trims the text. Submitting locks the button, shows progress and
 * calls the client without a user, passing the chosen or device language. An "ERR" reply or a
 * network failure unlocks the form and shows an alert; any other reply closes the screen.
 */
package com.solnodor.Auth;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.solnodor.BaseActivity;
import com.solnodor.Network.MBClient;
import com.solnodor.Network.Model.SimpleResult;
import com.solnodor.R;
import com.solnodor.UI.ButtonPlus;
import com.solnodor.UI.TextViewPlus;
import com.crashlytics.android.Crashlytics;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ForgotPasswordActivity extends AuthBaseActivity {

    protected EditText  emailField;
    protected ButtonPlus submitButton;
    protected ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgot_password);

        hideMainMenuButton();

        TextViewPlus title = (TextViewPlus) findViewById(R.id.header_title);
        title.setText(R.string.onboarding_login_title);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        submitButton = (ButtonPlus) findViewById(R.id.submit);

        emailField = (EditText) findViewById(R.id.email);
        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                submitButton.setEnabled(isEmailValid(emailField));
            }
        });
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    emailField.setText(emailField.getText().toString().trim());

                    if (!isEmailValid(emailField)) {
                        showAlert(R.string.alert_email_validate_title,
                                R.string.alert_email_validate_text, emailField);
                    }
                }
                submitButton.setEnabled(isEmailValid(emailField));
            }
        });

        // Sets the initial state: with an empty field the button starts disabled.
        submitButton.setEnabled(isEmailValid(emailField));
    }

    public void onSubmit(View view) {
        final MBClient client = new MBClient(null);
        Callback<SimpleResult> callback= new Callback<SimpleResult>() {
            public void success(SimpleResult result, Response response) {
                progressBar.setVisibility(View.INVISIBLE);

                if (result.getStatus().equals("ERR")) {
                    progressBar.setVisibility(View.INVISIBLE);
                    submitButton.setEnabled(true);

                    // The server's error text is compared case-insensitively: only "no user found"
                    // gets the specific message, and any other error gets the generic one. Both
                    // alerts return focus to the email field.
                    if(result.getErr().toLowerCase().equals("no user found"))
                        showAlert(R.string.alert_network_failure_title,
                                R.string.onboarding_login_2_error, emailField);
                    else
                        showAlert(R.string.alert_network_failure_title,
                                R.string.alert_network_failure_text, emailField);
                } else
                    finish();
            }

            public void failure(RetrofitError error) {
                Crashlytics.logException(error);
                progressBar.setVisibility(View.INVISIBLE);
                submitButton.setEnabled(true);
                showAlert(R.string.alert_network_failure_title, R.string.alert_network_failure_text, emailField);
            }
        };

        // The button is locked before the request so a second tap cannot send it again; the error
        // and failure paths unlock it.
        progressBar.setVisibility(View.VISIBLE);
        submitButton.setEnabled(false);

        // Uses the language stored under "langCodeOption" in the language preferences, falling
        // back to the device locale's language code, for example "de" on a German device.
        String languageCode = this.getSharedPreferences(BaseActivity.LANG_PREFS, Context.MODE_PRIVATE)
                .getString("langCodeOption", getResources().getConfiguration().locale.getLanguage());

        client.getPwd(emailField.getText().toString(), languageCode, callback);
    }
}
