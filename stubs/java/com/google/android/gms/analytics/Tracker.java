// Stand-in for com.google.android.gms.analytics.Tracker (Google Analytics for Android, not served
// by any registry): logs each hit (android.util.Log), with the current screen name, sends nothing.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String name;
    private String screenName;

    Tracker(String name) {
        this.name = name;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Log.i("Analytics", name + " hit: screen=" + screenName + " " + params);
    }
}
