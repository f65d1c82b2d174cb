/*
 * Confirms removal of the linked partner. onCreate fills the message with the partner name read
 * from the local Realm, and onYes asks the server to reject that partner. When the server accepts,
 * the local Partner rows are cleared and a DataSynchronizer sync runs. Every sync outcome then
 * leads to PartnerUninviteSuccessActivity, which is given the saved name. A network failure or any
 * other status goes through showErrorAlert, and onNo returns to the timeline without contacting
 * the server.
 */
package com.solnodor.Partner;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solnodor.BaseActivity;
import com.solnodor.Network.DataSynchronizer;
import com.solnodor.Network.MBClient;
import com.solnodor.Network.Model.ParentUser;
import com.solnodor.Network.Model.Partner;
import com.solnodor.Network.Model.SimpleResult;
import com.solnodor.R;
import com.solnodor.UI.TextViewPlus;
import com.crashlytics.android.Crashlytics;

import io.realm.Realm;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PartnerUninvite2Activity extends BaseActivity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_partner_uninvite2);
        setTitle(R.string.menu_partner);
        
        TextViewPlus message = (TextViewPlus)findViewById(R.id.message);
        final Realm realm = Realm.getInstance(getApplicationContext());
        // Only the first stored Partner is read; when none is stored, the message keeps the text
        // from the layout.
        final Partner partner = realm.where(Partner.class).findFirst();
        if (partner != null) {
        	String name = partner.getName();
        	// The format string gets the same name three times, so the resource can place it up to
        	// three times; for a partner named Anna, every placeholder becomes Anna.
        	message.setText(String.format(getString(R.string.uninvite_2_text), name, name, name));
        }
    }

	/**
	 * Puts the screen back into its idle state, with the spinner hidden and confirm enabled,
	 * before the one-button alert, so the user can tap confirm again.
	 */
	public void showErrorAlert() {
		findViewById(R.id.progressBar).setVisibility(View.GONE);
		findViewById(R.id.confirm).setEnabled(true);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_network_failure_title);
        builder.setMessage(R.string.alert_network_failure_text);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
	}
	
	public void onYes(View v) {
		// Show spinner and in case of HTTP error show some alert
		final Realm realm = Realm.getInstance(getApplicationContext());
		final ParentUser user = realm.where(ParentUser.class).findFirst();
		final Partner partner = realm.where(Partner.class).findFirst();
		// The name is copied out before the request because the success path deletes the Partner
		// rows before the success screen needs the name.
		final String partnerName = partner.getName();
		MBClient client = new MBClient(user);
		findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		// Disabled while the request runs; the partner is gone once it succeeds
		findViewById(R.id.confirm).setEnabled(false);
		client.rejectPartner(partner.getPid(), new Callback<SimpleResult>() {
			
			@Override
			public void success(SimpleResult result, Response response) {
				// A missing partner on the server also counts as a successful uninvite
				if (result.getStatus().equals("OK") ||
					(result.getStatus().equals("ERR") && result.getErr().toLowerCase().equals("no partner found")))
				{
					// Realm writes must sit between beginTransaction and commitTransaction; every
					// Partner row is removed in one step.
					realm.beginTransaction();
					realm.where(Partner.class).findAll().clear();
					realm.commitTransaction();
					
					// The success screen opens only once the sync reports back, whatever the
					// result.
					DataSynchronizer.getInstance().doSync(new DataSynchronizer.DataSynchronizerListener() {
						
						@Override
						public void onSyncSuccess() {
							// Uninvite success, show activity with the partner name
							Intent intent = new Intent(PartnerUninvite2Activity.this, PartnerUninviteSuccessActivity.class);
							// If a PartnerUninviteSuccessActivity is already in the task, the
							// screens above it are closed and that instance gets the intent.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra(PartnerUninviteSuccessActivity.EXTRA_PARTNER_NAME, partnerName);
							startActivityWithCustomAnimation(intent);
						}
						
						// The link is already removed on the server and here; a later sync
						// catches up with the partner's entries
						@Override
						public void onSyncError() {
							// The error is passed through runOnUiThread so that the navigation in
							// onSyncSuccess runs on the main thread; onSyncCanceled calls it
							// directly.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									onSyncSuccess();
								}
							});
						}
						
						@Override
						public void onSyncCanceled() {
							onSyncSuccess();
						}
					});
				}
				else {
					// Any other status, such as ERR with a different message, is handled like a
					// network failure.
					showErrorAlert();
				}
			}
			
			@Override
			public void failure(RetrofitError error) {
				// The Retrofit error goes to Crashlytics before the alert is shown; showErrorAlert
				// resets the spinner and the button.
				Crashlytics.logException(error);
				showErrorAlert();
			}
		});
	}
	
	public void onNo(View v) {
		showTimeline();
	}
	
	@Override
	public boolean canCheckForInvites() {
		return false;
	}
}
