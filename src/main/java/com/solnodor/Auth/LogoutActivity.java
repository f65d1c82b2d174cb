/*
 * Wipes the signed-in state from the device once the user confirms. onLogout deletes every row of
 * ten Realm model classes in one transaction and clears two SharedPreferences files. It then opens
 * AuthMenuActivity as a fresh task, so no screen of the old session stays on the back stack.
 * onCancel leaves through the left-button handler.
 */
package com.solnodor.Auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solnodor.BaseActivity;
import com.solnodor.DiaryApplication;
import com.solnodor.Network.DataSynchronizer;
import com.solnodor.Network.Model.Adventure;
import com.solnodor.Network.Model.AdventureGroup;
import com.solnodor.Network.Model.Child;
import com.solnodor.Network.Model.ChildDataSyncState;
import com.solnodor.Network.Model.Image;
import com.solnodor.Network.Model.Milestone;
import com.solnodor.Network.Model.Note;
import com.solnodor.Network.Model.Overview;
import com.solnodor.Network.Model.ParentUser;
import com.solnodor.Network.Model.Partner;
import com.solnodor.R;

import io.realm.Realm;
import io.realm.RealmObject;

import java.util.Arrays;
import java.util.List;

/**
 * Asks, then logs out: the local user, the diary data and the sync state are removed, and the
 * welcome screen starts a new task. The server keeps the data; the next login loads it again.
 */
public class LogoutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logout);
        setTitle(R.string.menu_logout);
        hideMenuButton();
    }

    @Override
    public boolean canCheckForInvites() {
        return false;
    }

    public void onLogout(View view) {
        // A model class left out of this list would keep its rows after logout and show up after
        // the next login on this device.
        List<Class<? extends RealmObject>> classes = Arrays.asList(ParentUser.class, Partner.class, Child.class,
                Milestone.class, Note.class, Adventure.class, AdventureGroup.class, Image.class,
                ChildDataSyncState.class, Overview.class);
        Realm realm = Realm.getInstance(getApplicationContext());
        // All classes are cleared in one transaction and written together at commitTransaction.
        realm.beginTransaction();
        for (Class<? extends RealmObject> c : classes) {
            realm.where(c).findAll().clear();
        }
        realm.commitTransaction();
        realm.close();

        // Clearing the sync state keeps the next login from starting at an earlier account's sync
        // position. commit writes synchronously, before the new screen starts.
        getSharedPreferences(DataSynchronizer.SHARED_PREFERENCES_SYNC_STATE, MODE_PRIVATE).edit().clear().commit();
        getSharedPreferences(DiaryApplication.PREF_MAM, MODE_PRIVATE).edit().clear().commit();

        Intent intent = new Intent(this, AuthMenuActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivityWithCustomAnimation(intent);
    }

    public void onCancel(View view) {
        onLeftButtonClick(view);
    }
}
