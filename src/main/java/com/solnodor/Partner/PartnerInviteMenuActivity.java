/*
 * Screen for a pending outgoing invite. It shows the stored Partner's name and offers to withdraw
 * the invite. Withdrawing sends rejectPartner with the partner's pid and disables both buttons. On
 * an "OK" reply it deletes every stored Partner row and opens InviteWithdrawnActivity with the
 * saved name. A non-OK reply or a network error shows the failure alert and re-enables the
 * buttons.
 */
package com.solnodor.Partner;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solnodor.BaseActivity;
import com.solnodor.Network.Analytics;
import com.solnodor.Network.MBClient;
import com.solnodor.Network.Model.ParentUser;
import com.solnodor.Network.Model.Partner;
import com.solnodor.Network.Model.SimpleResult;
import com.solnodor.R;
import com.solnodor.UI.TextViewPlus;
import com.crashlytics.android.Crashlytics;

import io.realm.Realm;
import io.realm.RealmResults;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PartnerInviteMenuActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_partner_invite_menu);

        setTitle(R.string.menu_partner);
        hideMenuButton();

        Realm realm = Realm.getInstance(this.getApplicationContext());

        Partner partner = realm.where(Partner.class).findFirst();

        // With no stored Partner there is nothing to show. The realm is closed and the screen
        // ends, and the return stops the code below from reading a null partner.
        if(partner == null) {
            realm.close();
            this.finish();
            return;
        }

        TextViewPlus message = (TextViewPlus)findViewById(R.id.message);
        message.setText(getResources().getString(R.string.pending_1_text_1) + "\n" + partner.getName() + " " + getResources().getString(R.string.pending_1_text_2));
        // The realm is closed only after the partner's name has been read into the message text.
        realm.close();
    }

    public void onCancel(View view) {
        finish();
    }

    public void onSubmit(View view) {
        Analytics.trackButtonEvent(this, "Withdraw partner [Partner]");
        final Realm realm = Realm.getInstance(this.getApplicationContext());
        ParentUser parentUser = realm.where(ParentUser.class).not().equalTo("token", "").findFirst();
        // Precondition: a Partner exists, because its pid is read right away with no null check.
        final Partner partner = realm.where(Partner.class).findFirst();
        MBClient client = new MBClient(parentUser);

        client.rejectPartner(partner.getPid(), new Callback<SimpleResult>() {
            @Override
            public void success(SimpleResult result, Response response) {
                if(result.getStatus().equals("OK")) {
                    // The name must be read before deletion, because a Realm object that has been
                    // removed can no longer be read.
                    final String name = partner.getName();

                    RealmResults<Partner> partners = realm.where(Partner.class).findAll();

                    realm.beginTransaction();
                    // Worked example with two rows: i=0 removes the first, i-- gives -1, and i++
                    // returns it to 0 with size now 1. The remaining row is removed the same way,
                    // and the loop stops when size reaches 0.
                    for(int i=0; i < partners.size(); i++) {
                        partners.get(i).removeFromRealm();
                        // the row leaves the live result, so stay at this index
                        i--;
                    }
                    realm.commitTransaction();

                    Intent intent = new Intent(PartnerInviteMenuActivity.this, InviteWithdrawnActivity.class);
                    intent.putExtra(InviteWithdrawnActivity.EXTRA_NAME, name);
                    startActivityWithCustomAnimation(intent);
                } else {
                    // The OK button's listener is empty, so tapping it only dismisses the dialog.
                    AlertDialog alert = new AlertDialog.Builder(PartnerInviteMenuActivity.this)
                            .setTitle(R.string.alert_network_failure_title)
                            .setMessage(R.string.alert_network_failure_text)
                            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .show();

                    PartnerInviteMenuActivity.this.findViewById(R.id.submit).setEnabled(true);
                    PartnerInviteMenuActivity.this.findViewById(R.id.cancel).setEnabled(true);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Crashlytics.logException(error);
                AlertDialog alert = new AlertDialog.Builder(PartnerInviteMenuActivity.this)
                        .setTitle(R.string.alert_network_failure_title)
                        .setMessage(R.string.alert_network_failure_text)
                        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .show();

                PartnerInviteMenuActivity.this.findViewById(R.id.submit).setEnabled(true);
                PartnerInviteMenuActivity.this.findViewById(R.id.cancel).setEnabled(true);
            }
        });

        // Both buttons are disabled right after the request is queued, and each failure path
        // re-enables them.
        this.findViewById(R.id.submit).setEnabled(false);
        this.findViewById(R.id.cancel).setEnabled(false);
    }

    @Override
    public boolean canCheckForInvites(){
        return false;
    }
}
