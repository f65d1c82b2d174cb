/*
 * First step of removing a partner link. It fills the message with the stored Partner's name, and
 * the remove action moves on to PartnerUninvite2Activity. It opts out of invite checks.
 */
package com.solnodor.Partner;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solnodor.BaseActivity;
import com.solnodor.Network.Analytics;
import com.solnodor.Network.Model.Partner;
import com.solnodor.R;
import com.solnodor.UI.TextViewPlus;

import io.realm.Realm;

public class PartnerUninvite1Activity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_partner_uninvite1);
        setTitle(R.string.menu_partner);

        TextViewPlus message = (TextViewPlus)findViewById(R.id.message);

        Realm realm = Realm.getInstance(this.getApplicationContext());
        Partner partner = realm.where(Partner.class).findFirst();
        // With no stored Partner, the message keeps the text from the layout.
        if(partner != null) {
            String name = partner.getName();
            // The same name is passed three times, once for each format argument in the
            // uninvite_1_text pattern.
            message.setText(String.format(getString(R.string.uninvite_1_text), name, name, name));
        }
    }

    public void onRemoveLink(View view) {
        // The tap is logged before moving on; no partner data is changed on this screen.
        Analytics.trackButtonEvent(this,"Remove link now [Partner]");
        Intent intent = new Intent(this, PartnerUninvite2Activity.class);
        startActivityWithCustomAnimation(intent);
    }

    @Override
    public boolean canCheckForInvites(){
        return false;
    }

}
