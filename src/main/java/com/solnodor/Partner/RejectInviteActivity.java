/*
 * Lets the user decline a partner invitation whose id arrives in the EXTRA_PID extra. onReject
 * disables both buttons and sends rejectPartner for that id, using the first ParentUser whose
 * token is not empty. When the server accepts, it opens TimelineActivity; a network failure or any
 * other status re-enables the buttons through showErrorAlert. onCancel just closes the screen.
 */
package com.solnodor.Partner;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solnodor.BaseActivity;
import com.solnodor.Network.MBClient;
import com.solnodor.Network.Model.ParentUser;
import com.solnodor.Network.Model.SimpleResult;
import com.solnodor.R;
import com.solnodor.Timeline.TimelineActivity;
import com.crashlytics.android.Crashlytics;

import io.realm.Realm;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RejectInviteActivity extends BaseActivity {
	/**
	 * Intent key for the partner id of the invitation; when it is missing, onReject falls back to
	 * 0.
	 */
	public static final String EXTRA_PID = "pid";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_partner_reject_invite);
        setTitle(R.string.timeline);
        hideMenuButton();
    }

    public void onReject(View v) {
    	// Both buttons stay disabled for the whole request, so it cannot be sent twice and the
    	// screen cannot be closed midway; showErrorAlert enables them again.
    	findViewById(R.id.confirm).setEnabled(false);
    	findViewById(R.id.cancel).setEnabled(false);
    	
    	Realm realm = Realm.getInstance(getApplicationContext());
    	ParentUser user = realm.where(ParentUser.class).not().equalTo("token","").findFirst();

    	MBClient client = new MBClient(user);
    	Intent intent = getIntent();
    	int pid = intent.getIntExtra(EXTRA_PID, 0);
    	client.rejectPartner(pid, new Callback<SimpleResult>() {
			
			@Override
			public void success(SimpleResult result, Response response) {
				// An invitation already gone on the server also counts as rejected
				if (result.getStatus().equals("OK") ||
					(result.getStatus().equals("ERR") && result.getErr().toLowerCase().equals("no partner found"))) {
		            Intent intent = new Intent(RejectInviteActivity.this, TimelineActivity.class);
		            // If a TimelineActivity is already in the task, the screens above it, this one
		            // included, are closed and that instance gets the intent.
		            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            startActivityWithCustomAnimation(intent);
				}
				else {
					showErrorAlert();
				}
			}
			
			@Override
			public void failure(RetrofitError error) {
				Crashlytics.logException(error);
				showErrorAlert();
			}
		});
    }

    /**
     * Unlike the uninvite screen, this alert is built without a button and there is no spinner to
     * hide.
     */
    private void showErrorAlert() {
    	findViewById(R.id.confirm).setEnabled(true);
    	findViewById(R.id.cancel).setEnabled(true);
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_network_failure_title);
        builder.setMessage(R.string.alert_network_failure_text);
    	builder.show();
    }

    public void onCancel(View v) {
    	finish();
    }

    @Override
    public boolean canCheckForInvites() {
    	return false;
    }
}
