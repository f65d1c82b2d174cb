/*
 * Sends screen-view and button-event hits to Google Analytics and copies each one into the
 * Crashlytics log. One lazily built Tracker is shared by all tracking calls. A singleton keeps the
 * latest Context so the one-argument trackScreenView resolves screen names in the US locale
 * whatever the device language.
 */
package com.solnodor.Network;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;

import com.solnodor.R;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Locale;

public class Analytics {

    public static final String BUTTON_CATEGORY = "button";

    private static Tracker tracker;
    private static Analytics instance;

    private Context context;
    private Resources resources;

    /**
     * Each call replaces the stored context. Below API 17, a Resources object forced to Locale.US
     * is built on the first call with a non-null context and then reused. From API 17 it stays
     * null, and getString goes through getStringByLocal instead.
     */
    public static Analytics getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics();
        }
        instance.context = context;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 && instance.resources == null && context != null) {
            Resources originalResource = context.getResources();
            // API version < 17
            AssetManager a = originalResource.getAssets();
            DisplayMetrics m = originalResource.getDisplayMetrics();
            // The configuration is copied so that forcing the locale does not change the app's
            // live resources.
            Configuration c = new Configuration(originalResource.getConfiguration());
            c.locale = Locale.US;
            instance.resources = new Resources(a, m, c);
        }

        return instance;
    }

    private String getString(int id) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return getInstance(context).resources.getString(id);
        } else {
            return getStringByLocal(context, id, Locale.US.getLanguage());
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @NonNull
    public static String getStringByLocal(Context context, int id, String locale) {
        // Copying the configuration leaves the caller's context untouched;
        // createConfigurationContext needs API 17, hence the TargetApi mark.
        Configuration conf = new Configuration(context.getResources().getConfiguration());
        conf.setLocale(new Locale(locale));
        Context localizedContext = context.createConfigurationContext(conf);
        return localizedContext.getResources().getString(id);
    }

    /**
     * The context only matters on the first call; later calls return the cached tracker built from
     * the global_tracker XML.
     */
    public static Tracker getTracker(Context context) {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            tracker = analytics.newTracker(R.xml.global_tracker);
        }
        return tracker;
    }

    public static void trackScreenView(Context context, int nameResource) {
        Tracker t = getTracker(context);
        String name = getInstance(context).getString(nameResource);
        t.setScreenName(name);
        t.send(new HitBuilders.ScreenViewBuilder().build());
        Crashlytics.log(name);
    }

    /**
     * Unlike the other overload, the name comes from the passed context in the device's own
     * locale, and the suffix is then appended.
     */
    public static void trackScreenView(Context context, int nameResource, String suffix) {
        Tracker t = getTracker(context);
        String name = context.getString(nameResource);
        t.setScreenName(name + suffix);
        t.send(new HitBuilders.ScreenViewBuilder().build());
        Crashlytics.log(name + suffix);
    }

    public static void trackButtonEvent(Context context, String buttonName) {
        Tracker t = getTracker(context);
        t.send(new HitBuilders.EventBuilder()
                .setCategory(BUTTON_CATEGORY)
                .setAction(buttonName)
                .build());
        Crashlytics.log(buttonName);
    }

    /**
     * The category is always BUTTON_CATEGORY; buttonCategory becomes the action and buttonName the
     * label, e.g. button / settings / save.
     */
    public static void trackButtonEvent(Context context, String buttonCategory, String buttonName) {
        Tracker t = getTracker(context);
        t.send(new HitBuilders.EventBuilder()
                .setCategory(BUTTON_CATEGORY)
                .setAction(buttonCategory)
                .setLabel(buttonName)
                .build());
        Crashlytics.log(buttonCategory + " - " + buttonName);
    }
}
