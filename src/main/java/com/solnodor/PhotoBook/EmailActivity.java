/*
 * Collects the e-mail address for a photo book order and submits it. The field starts with the
 * stored user's e-mail, and the submit button follows isEmailValid on every edit and focus change.
 * onSubmit first runs a DataSynchronizer sync, and only on success does submitPhotobook build the
 * request from the extras set by earlier screens and send it, opening ConfirmActivity when the
 * answer is OK. While inProgress is set, back and the header's left button do nothing. Every
 * failure path shows the network alert and re-enables submit.
 */
package com.solnodor.PhotoBook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.solnodor.BaseActivity;
import com.solnodor.Auth.AuthBaseActivity;
import com.solnodor.Network.Analytics;
import com.solnodor.Network.DataSynchronizer;
import com.solnodor.Network.MBClient;
import com.solnodor.Network.Model.ParentUser;
import com.solnodor.Network.Model.SimpleResult;
import com.solnodor.R;
import com.solnodor.UI.ButtonPlus;
import com.crashlytics.android.Crashlytics;
import com.jalrinor.solnodor.Logger;

import io.realm.Realm;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EmailActivity extends AuthBaseActivity {

	private static final String TAG = Logger.makeLogTag(EmailActivity.class);
	
	private EditText emailField;
	private ButtonPlus submitButton;
	private ProgressBar progressBar;
	/**
	 * Set from the start of the sync until the request finishes or a step fails; the back and
	 * left-button handlers check it.
	 */
	private boolean inProgress;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photobook_email);
        setTitle(R.string.menu_book);
        hideMainMenuButton();
        
        Realm realm = Realm.getInstance(getApplicationContext());
        // The logged-in user is taken as the first ParentUser whose token is not empty; its e-mail
        // fills the field at the start.
        final ParentUser user = realm.where(ParentUser.class).not().equalTo("token","").findFirst();
        
        submitButton = (ButtonPlus)findViewById(R.id.submit);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        emailField = (EditText)findViewById(R.id.email);
        emailField.setText(user.getEmail());
        // Focus changes check the field again, which covers the pre-filled text that no edit has
        // yet validated.
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				submitButton.setEnabled(isEmailValid(emailField));
			}
		});
        emailField.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				submitButton.setEnabled(isEmailValid(emailField));
			}
		});
    }
	
	@Override
	public void onBackPressed() {
		// Back is ignored while the sync or request runs, so the screen stays open until a
		// callback resets it.
		if (!inProgress)
			super.onBackPressed();
	}
	
	@Override
	public void onLeftButtonClick() {
		if (!inProgress)
			super.onLeftButtonClick();
	}

	public void onSubmit(final View v) {
		if (isEmailValid(emailField)) {
			submitButton.setEnabled(false);
			progressBar.setVisibility(View.VISIBLE);
			inProgress = true;
			// Sync local data first so the photo book contains the latest entries
			DataSynchronizer.getInstance().doSync(new DataSynchronizer.DataSynchronizerListener() {
				
				@Override
				public void onSyncSuccess() {
					// submitPhotobook is called straight from the sync listener, without
					// runOnUiThread, unlike the two failure callbacks.
					submitPhotobook();
				}
				
				@Override
				public void onSyncError() {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							showAlert(R.string.alert_network_failure_title, R.string.alert_network_failure_text, null);
							submitButton.setEnabled(true);
							inProgress = false;
							progressBar.setVisibility(View.GONE);
						}
					});
				}
				
				@Override
				public void onSyncCanceled() {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							showAlert(R.string.alert_network_failure_title, R.string.alert_network_failure_text, null);
							submitButton.setEnabled(true);
							inProgress = false;
							progressBar.setVisibility(View.GONE);
						}
					});
				}
			});
		}
		else {
			// The field is passed to showAlert here, while the network alerts pass null.
			showAlert(R.string.alert_email_validate_title, R.string.alert_email_validate_text, emailField);
		}
	}
	
	private void submitPhotobook() {
		MBClient.PhotoBookRequestData data = new MBClient.PhotoBookRequestData();
		Intent intent = getIntent();
		data.title = intent.getStringExtra("title");
		List<Integer> children = intent.getIntegerArrayListExtra("Children");
		// Fills cid1 to cid3 in list order when there are one to three children; with none or more
		// than three, no child id is set. For example, ids [4, 9] give cid1=4 and cid2=9.
		if (children.size() == 3) {
			data.cid1 = children.get(0);
			data.cid2 = children.get(1);
			data.cid3 = children.get(2);
		}
		else {
			if (children.size() == 2) {
				data.cid1 = children.get(0);
				data.cid2 = children.get(1);
			}
			else {
				if (children.size() == 1) {
					data.cid1 = children.get(0);
				}
			}
		}

		String colorTrack = "Design: ";
		int design = intent.getIntExtra("design", 0);
		// Maps the design code from DesignActivity to the colour name sent to the server and to an
		// analytics label. For example, DESIGN_TURQUOISE sends green and tracks "Design:
		// TURQUOISE"; an unknown code leaves data.color unset and the label as "Design: ".
		switch (design) {
		
		case DesignActivity.DESIGN_CYAN:
			data.color = "blue";
			colorTrack += "CYAN";
			break;

		case DesignActivity.DESIGN_PURPLE:
			data.color = "purple";
			colorTrack += "PURPLE";
			break;

		case DesignActivity.DESIGN_TURQUOISE:
			data.color = "green";
			colorTrack += "TURQUOISE";
			break;
		}
		
		Analytics.trackButtonEvent(EmailActivity.this, "Create Photobook [Photo book]", colorTrack);
		
		data.title = intent.getStringExtra("title");
		// Dates are sent in seconds
		data.from_date = intent.getLongExtra("from", 0) / 1000;
		// Integer division drops the millisecond remainder, so 86400999 becomes 86400.
		data.to_date = intent.getLongExtra("till", 0) / 1000;
		
		// The protocol value chosen on earlier screens is sent as the kind of the request.
		data.kind = intent.getIntExtra("protocol", 0);
		
		SharedPreferences preferences = getSharedPreferences(BaseActivity.LANG_PREFS, Context.MODE_PRIVATE);
		// The language is read from the LANG_PREFS file and falls back to "de" when no
		// langCodeOption is stored.
		data.lang = preferences.getString("langCodeOption", "de");
		
		data.email = emailField.getText().toString();
		
		Realm realm = Realm.getInstance(getApplicationContext());
		ParentUser user = realm.where(ParentUser.class).not().equalTo("token","").findFirst();

		// Kept for the callback, where this would refer to the anonymous Callback.
		final Activity activity = this;
		
		MBClient client = new MBClient(user);
		client.requestPhotoBook(data, new Callback<SimpleResult>() {
						
			@Override
			public void success(SimpleResult result, Response response) {
				// inProgress and the spinner are reset before the status check, so back navigation
				// is released on both outcomes.
				inProgress = false;
				progressBar.setVisibility(View.GONE);
				if (result.getStatus().equals("OK")) {
					Intent confirmIntent = new Intent(activity, ConfirmActivity.class);
	            	startActivityWithCustomAnimation(confirmIntent);
				}
				else {
					showAlert(R.string.alert_network_failure_title, R.string.alert_network_failure_text, null);
					submitButton.setEnabled(true);
				}
			}
			
			@Override
			public void failure(RetrofitError error) {
				// A failed request is logged both locally and to Crashlytics before the screen
				// returns to its idle state.
				Logger.e(TAG, error.getMessage(), error);
				Crashlytics.logException(error);
				showAlert(R.string.alert_network_failure_title, R.string.alert_network_failure_text, null);
				submitButton.setEnabled(true);
				inProgress = false;
				progressBar.setVisibility(View.GONE);
			}
		});
	}
}
