// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase Cloud Messaging, not served by
// any registry): there is no push service here, so no instance gets a token.
package com.google.firebase.iid;

import android.util.Log;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /** Null: no push token is ever issued without the messaging service. */
    public String getToken() {
        Log.d("FirebaseInstanceId", "no push service, no token");
        return null;
    }
}
