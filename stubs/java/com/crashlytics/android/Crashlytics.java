// Stand-in for com.crashlytics.android.Crashlytics (Crashlytics crash reporting, not served by any
// registry): a Fabric kit whose reports are written to the log (android.util.Log), not sent.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    private static String userIdentifier;

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
        Log.i(TAG, "user identifier set");
    }

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "non-fatal" + (userIdentifier != null ? " (user " + userIdentifier + ")" : ""), throwable);
    }

    @Override
    public String toString() {
        return "Crashlytics";
    }
}
