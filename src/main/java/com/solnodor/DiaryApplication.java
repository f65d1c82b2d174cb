/*
 * Sets up crash reporting, tags reports with the signed-in user's id read from Realm, keeps the
 * application context in a static field, initializes the Facebook SDK and reads the FCM token. All
 * of this is skipped in the Firebase crash process. MultiDex is installed in attachBaseContext,
 * which runs before onCreate.
 */
package com.solnodor;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.solnodor.Network.Model.ParentUser;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.google.firebase.iid.FirebaseInstanceId;
import com.jalrinor.solnodor.FirebaseCrashUtil;
import com.jalrinor.solnodor.Logger;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;

public class DiaryApplication extends Application {
    public static final String TAG = Logger.makeLogTag(DiaryApplication.class);

    public static final String PREF_MAM = "mam";

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();

        // Don't initialize anything app related for Firebase process
        if (FirebaseCrashUtil.isCrashProcess(this)) {
            Log.w(TAG, "Firebase process, stop initialization");
            return;
        }

        // Set up Crashlytics
        Crashlytics crashlyticsKit = new Crashlytics();
        Fabric.with(new Fabric.Builder(this)
                .kits(crashlyticsKit)
                .debuggable(false)
                .build());

        // Set user identifier if its available
        Realm r = Realm.getInstance(this);
        // Same query as the invite check: the first user whose token is not empty counts as signed
        // in.
        ParentUser user = r.where(ParentUser.class)
                .not()
                .equalTo("token", "")
                .findFirst();

        if (user != null)
            Crashlytics.setUserIdentifier(user.getUid());

        r.close();

        DiaryApplication.context = getApplicationContext();

        // Facebook and FCM each get their own try, so a failure in one is logged and reported
        // without skipping the other or crashing startup.
        try {
            FacebookSdk.sdkInitialize(DiaryApplication.context);
        } catch (Throwable ex) {
            Log.e(TAG, String.valueOf(ex.getMessage()));
            Crashlytics.logException(ex);
        }

        try {
            String token = FirebaseInstanceId.getInstance().getToken();
            Log.d(TAG, "Current FCM token available: " + (token != null));
        } catch (Throwable ex) {
            Log.e(TAG, String.valueOf(ex.getMessage()));
            Crashlytics.logException(ex);
        }
    }

    /**
     * Returns null until onCreate has passed the crash-process check.
     */
    public static Context getAppContext() {
        return DiaryApplication.context;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run before any class from a secondary dex file loads, which is why it is here and
        // not in onCreate.
        MultiDex.install(base);
    }
}
