/*
 * Form for inviting a partner by name and email. Text watchers keep the submit button enabled only
 * while isDataValid holds. Submitting sends invitePartner. On an "OK" reply it stores a new
 * Partner (the returned pid, state 1, the entered name), opens an email chooser addressed to the
 * invitee, and logs an invite event. When the chooser returns, onActivityResult always moves on to
 * PartnerInviteConfirmActivity. Server errors and network failures show an alert, re-enable the
 * button and hide the progress bar.
 */
package com.solnodor.Partner;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.solnodor.Auth.AuthBaseActivity;
import com.solnodor.Network.Analytics;
import com.solnodor.Network.MBClient;
import com.solnodor.Network.Model.ParentUser;
import com.solnodor.Network.Model.Partner;
import com.solnodor.Network.Model.PartnerResult;
import com.solnodor.R;
import com.solnodor.UI.ButtonPlus;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.InviteEvent;

import io.realm.Realm;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PartnerInviteActivity extends AuthBaseActivity {

    protected EditText email;
    protected EditText name;
    protected ButtonPlus submit;

    public final static String EXTRA_INTRO = "EXTRA INTRO";

    /**
     * Request code for the email chooser. onActivityResult does not compare against it.
     */
    public final static int DID_SEND_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_partner_invite);

        setTitle(R.string.menu_partner);
        hideMainMenuButton();

        this.email = (EditText)findViewById(R.id.email);
        // Validity is checked again after every edit, so the button follows the current contents
        // of both fields.
        this.email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                PartnerInviteActivity.this.submit.setEnabled(isDataValid());
            }
        });
        // When focus leaves the email field with an invalid address, an alert appears. This only
        // warns and does not stop the user from moving on.
        this.email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    if(!PartnerInviteActivity.this.isEmailValid(PartnerInviteActivity.this.email)) {
                        PartnerInviteActivity.this.showAlert(R.string.alert_email_validate_title, R.string.alert_email_validate_text, PartnerInviteActivity.this.email);
                    }
                }
            }
        });

        this.name = (EditText)findViewById(R.id.name);
        this.name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                PartnerInviteActivity.this.submit.setEnabled(isDataValid());
            }
        });

        this.submit = (ButtonPlus)findViewById(R.id.submit);
        // Sets the starting state from whatever the fields hold when the screen opens.
        this.submit.setEnabled(isDataValid());

        Analytics.trackScreenView(this, R.string.menu_partner);
    }

    /**
     * The email check is delegated to the inherited isEmailValid. The name only has to be
     * non-empty, so a single space " " counts as valid while "" does not.
     */
    public boolean isDataValid() {
        return (isEmailValid(email) &&
                name.getText() != null &&
                !name.getText().toString().equals(""));
    }

    /**
     * Runs for any request and result code, including a chooser the user dismissed. It always
     * shows the confirm screen with STATUS_OK and the EXTRA_INTRO this screen was started with.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Intent intent = new Intent(this, PartnerInviteConfirmActivity.class);
        intent.putExtra(PartnerInviteConfirmActivity.EXTRA_STATUS, PartnerInviteConfirmActivity.STATUS_OK);
        intent.putExtra(EXTRA_INTRO, getIntent().getBooleanExtra(EXTRA_INTRO, false));
        startActivityWithCustomAnimation(intent);
    }

    public void onSubmit(View view) {
        Analytics.trackButtonEvent(this,"Submit partner [Partner]");
        // The email is copied into a final String before the request, so the chooser uses the
        // address that was sent even if the field changes later.
        final String emailString = this.email.getText().toString();

        final Realm realm = Realm.getInstance(this.getApplicationContext());
        ParentUser parentUser = realm.where(ParentUser.class).not().equalTo("token", "").findFirst();
        MBClient client = new MBClient(parentUser);

        final PartnerInviteActivity activity = this;
        // The request is asynchronous: the button disable and progress bar at the end of this
        // method take effect before either callback runs.
        client.invitePartner(this.name.getText().toString(), emailString, new Callback<PartnerResult>() {
            @Override
            public void success(PartnerResult result, Response response) {
                if(result.getStatus().equals("OK")) {
                    realm.beginTransaction();
                    // The new Partner is created with state 1. Its name is read from the field
                    // when the response arrives, not when the request was sent.
                    Partner partner = realm.createObject(Partner.class);
                    partner.setPid(result.getPid());
                    partner.setState(1);
                    partner.setName(name.getText().toString());
                    realm.commitTransaction();

                    Resources resources = activity.getResources();

                    // Builds resource text_2, then the email, then text_3. Html.fromHtml then
                    // parses the result, so any markup in those resources is rendered instead of
                    // being shown as raw tags.
                    String messageText = resources.getString(R.string.invitation_notinstalled_text_2) + emailString;
                    messageText += resources.getString(R.string.invitation_notinstalled_text_3);

                    // ACTION_SENDTO with a bare "mailto:" URI limits the chooser to email apps;
                    // the recipient goes in EXTRA_EMAIL.
                    final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setData(Uri.parse("mailto:"));
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {emailString});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.invitation_notinstalled_subject));
                    emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(messageText));

                    // Whatever the user does in the chooser, including backing out, leads to
                    // onActivityResult and then the confirm screen. On this path the button stays
                    // disabled and the progress bar stays visible.
                    startActivityForResult(Intent.createChooser(emailIntent, "Send Email"), DID_SEND_CODE);

                    InviteEvent inviteEvent = new InviteEvent();
                    Answers.getInstance().logInvite(inviteEvent);
                } else {
                    // The server's own error text is shown as the alert message.
                    PartnerInviteActivity.this.showAlert(getResources().getString(R.string.alert_partner_failure_title), result.getErr(), null);
                    PartnerInviteActivity.this.submit.setEnabled(true);
                    PartnerInviteActivity.this.findViewById(R.id.progressBar).setVisibility(View.GONE);

                }
            }

            @Override
            public void failure(RetrofitError error) {
                // The Retrofit error goes to Crashlytics before the generic network alert appears.
                Crashlytics.logException(error);
                PartnerInviteActivity.this.showAlert(R.string.alert_network_failure_title, R.string.alert_network_failure_text, null);
                PartnerInviteActivity.this.submit.setEnabled(true);
                PartnerInviteActivity.this.findViewById(R.id.progressBar).setVisibility(View.GONE);
            }
        });

        this.submit.setEnabled(false);
        this.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
    }
}
