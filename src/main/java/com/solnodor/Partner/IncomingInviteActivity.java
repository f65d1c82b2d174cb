/*
 * Screen shown for an incoming partner invite whose id arrives in the "pid" extra. Cancel passes
 * that id on to RejectInviteActivity. Confirm disables both buttons and sends acceptPartner for
 * the id. On an "OK" status it sets the stored Partner's state to 3, resets and starts a full data
 * sync, and closes. Any other status, or a network error, re-enables the buttons and shows the
 * network-failure alert.
 */
package com.solnodor.Partner;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solnodor.BaseActivity;
import com.solnodor.Network.Analytics;
import com.solnodor.Network.DataSynchronizer;
import com.solnodor.Network.MBClient;
import com.solnodor.Network.Model.ParentUser;
import com.solnodor.Network.Model.Partner;
import com.solnodor.Network.Model.SimpleResult;
import com.solnodor.R;

import io.realm.Realm;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class IncomingInviteActivity extends BaseActivity {

    public static final String EXTRA_PID = "pid";

    /**
     * Returns false, opting this screen out of the invite checks that the base activity makes,
     * since it is already handling an invite.
     */
    @Override
    public boolean canCheckForInvites(){
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_partner_incomming_invite);
        setTitle(R.string.timeline);
        hideMenuButton();
    }

    public void onCancel(View view) {
        Intent intent = new Intent(this, RejectInviteActivity.class);
        // A missing pid extra reads as 0, and that 0 is forwarded unchanged.
        intent.putExtra(EXTRA_PID, this.getIntent().getIntExtra(EXTRA_PID, 0));
        startActivityWithCustomAnimation(intent);
    }

    public void onConfirm(View view) {
        Analytics.trackButtonEvent(this, "Accept partner [Partner]");
        // Both buttons are disabled before the request so a second tap cannot send a second
        // accept. Each callback path either re-enables them or finishes the screen.
        findViewById(R.id.confirm).setEnabled(false);
        findViewById(R.id.cancel).setEnabled(false);

        final Realm realm = Realm.getInstance(this.getApplicationContext());
        // Takes the first ParentUser whose token is not the empty string, meaning one that holds a
        // session token.
        final ParentUser parentUser = realm.where(ParentUser.class).not().equalTo("token", "").findFirst();
        final MBClient client = new MBClient(parentUser);

        client.acceptPartner(this.getIntent().getIntExtra(EXTRA_PID, 0), new Callback<SimpleResult>() {
            @Override
            public void success(SimpleResult result, Response response) {
                if (result.getStatus().equals("OK")) {
                    // Precondition: a Partner row already exists, because setState is called on
                    // the first result with no null check.
                    Partner partner = realm.where(Partner.class).findFirst();
                    realm.beginTransaction();
                    // The change runs inside a transaction because Realm only allows writes to a
                    // managed object there.
                    partner.setState(3);
                    realm.commitTransaction();

                    // As for an accepted invite in CheckInvitesTask: a full sync brings in the
                    // partner's diaries.
                    DataSynchronizer.getInstance().invalidateSyncState();
                    DataSynchronizer.getInstance().doSync(null);
                    // Finishing only after the sync has started means the user returns to whatever
                    // screen lies beneath this one.
                    IncomingInviteActivity.this.finish();
                } else {
                    // A non-OK status is handled exactly like a network failure: both buttons come
                    // back and the same alert is shown.
                    findViewById(R.id.confirm).setEnabled(true);
                    findViewById(R.id.cancel).setEnabled(true);

                    AlertDialog alert = new AlertDialog.Builder(IncomingInviteActivity.this)
                            .setTitle(R.string.alert_network_failure_title)
                            .setMessage(R.string.alert_network_failure_text)
                            .show();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                findViewById(R.id.confirm).setEnabled(true);
                findViewById(R.id.cancel).setEnabled(true);

                AlertDialog alert = new AlertDialog.Builder(IncomingInviteActivity.this)
                        .setTitle(R.string.alert_network_failure_title)
                        .setMessage(R.string.alert_network_failure_text)
                        .show();
            }
        });
    }
}
