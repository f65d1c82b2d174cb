/*
 * Screen that asks a logged-in user to accept updated terms and privacy rules. Both notice labels
 * open the full texts. The submit button requires both checkboxes to be ticked before it sends the
 * acceptance for the stored user with a token. On success the choice is remembered as
 * "privacy_accepted" in the "mam" preferences. Submit closes the screen whatever the server
 * answers, while onAccept sends the same request and then moves on to the timeline.
 */
package com.solnodor.Auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.solnodor.HelpActivity;
import com.solnodor.Network.Analytics;
import com.solnodor.Network.MBClient;
import com.solnodor.Network.Model.ParentUser;
import com.solnodor.Network.Model.SimpleResult;
import com.solnodor.R;
import com.solnodor.Timeline.TimelineActivity;
import com.crashlytics.android.Crashlytics;
import com.jalrinor.solnodor.Logger;

import io.realm.Realm;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChangedTermsOfUseActivity extends AuthBaseActivity {

    private static final String TAG = Logger.makeLogTag(ChangedTermsOfUseActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_termsofuse);

        hideMainMenuButton();

        final TextView legalLabel = (TextView) findViewById(R.id.legal_notes);
        final CompoundButton legalCheck = (CompoundButton) findViewById(R.id.legal_check);
        // The label text is HTML from a string resource, rendered as styled text; a tap anywhere
        // on the label opens the terms screen.
        legalLabel.setText(Html.fromHtml(getString(R.string.onboarding_register_agb)));
        legalLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChangedTermsOfUseActivity.this, HelpActivity.TermsAndConditionsActivity.class);
                startActivityWithCustomAnimation(intent);
            }
        });

        final TextView privacyLabel = (TextView) findViewById(R.id.privacy_notes);
        final CompoundButton privacyCheck = (CompoundButton) findViewById(R.id.privacy_check);
        privacyLabel.setText(Html.fromHtml(getString(R.string.onboarding_register_privacy)));
        privacyLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChangedTermsOfUseActivity.this, HelpActivity.PrivacyActivity.class);
                startActivityWithCustomAnimation(intent);
            }
        });

        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean legalChecked = legalCheck.isChecked();
                boolean privacyChecked = privacyCheck.isChecked();

                // Either missing check shows the same alert and stops, so the server call is made
                // only once both boxes are ticked.
                if (!legalCheck.isChecked()) {
                    showAlert(R.string.app_name, R.string.alert_termsofuse_text);
                    return;
                }
                if (!privacyCheck.isChecked()) {
                    showAlert(R.string.app_name, R.string.alert_termsofuse_text);
                    return;
                }

                if (legalChecked && privacyChecked) {
                    Analytics.trackButtonEvent(ChangedTermsOfUseActivity.this, "ChangedTermsOfUse Accept");

                    // Looks up the logged-in user, and MBClient is built around it for the
                    // acceptance request.
                    Realm realm = Realm.getInstance(getApplicationContext());
                    ParentUser parentUser = realm.where(ParentUser.class).not().equalTo("token", "").findFirst();
                    MBClient client = new MBClient(parentUser);
                    client.acceptPrivacy(new Callback<SimpleResult>() {
                        @Override
                        public void success(SimpleResult simpleResult, Response response) {
                            Logger.debug(TAG, "privacy - success");
                            // The flag is written only on success, so after a failed request
                            // nothing is stored locally even though the screen still closes.
                            getSharedPreferences("mam", Context.MODE_PRIVATE).edit().putBoolean("privacy_accepted", true).apply();

                            finish();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Logger.debug(TAG, "privacy - failure");
                            Crashlytics.logException(error);

                            // A failure is logged to Crashlytics and the screen closes anyway, so
                            // a network error does not keep the user here.
                            finish();
                        }
                    });
                }
            }
        });
    }

    public void onAccept(View view) {
        Logger.debug(TAG, "onAccept");
        // The preferences handle is fetched before the call so the callback can write through it
        // later.
        final SharedPreferences prefs = getSharedPreferences("mam", Context.MODE_PRIVATE);
        Realm realm = Realm.getInstance(getApplicationContext());
        ParentUser parentUser = realm.where(ParentUser.class).not().equalTo("token", "").findFirst();
        MBClient client = new MBClient(parentUser);
        client.acceptPrivacy(new Callback<SimpleResult>() {
            @Override
            public void success(SimpleResult simpleResult, Response response) {
                Logger.debug(TAG, "privacy - success");
                prefs.edit().putBoolean("privacy_accepted", true).apply();
                onContinue();
            }

            @Override
            public void failure(RetrofitError error) {
                Logger.debug(TAG, "privacy - failure");
                Crashlytics.logException(error);
                // Both outcomes continue to the timeline; only success records the acceptance.
                onContinue();
            }

            // Local helper of this callback. It starts the timeline with the forward slide but
            // does not finish this screen, which stays in the back stack.
            protected void onContinue() {
                Intent intent = new Intent(ChangedTermsOfUseActivity.this, TimelineActivity.class);
                startActivityWithCustomAnimation(intent);
            }
        });
    }
}
