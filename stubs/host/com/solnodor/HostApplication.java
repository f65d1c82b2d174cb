package com.solnodor;

import backend.BackendServer;

/**
 * Part of the Robolectric host (not the app): DiaryApplication as Android starts it, after the
 * backend stand-in in stubs/server is started on 127.0.0.1 and Preferences.API_ENDPOINT points at
 * it, before anything loads MBClient. robolectric.properties names this class.
 */
public class HostApplication extends DiaryApplication {
    @Override
    public void onCreate() {
        Preferences.API_ENDPOINT = BackendServer.ensureStarted();
        super.onCreate();
    }
}
