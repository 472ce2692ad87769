/*
 * Stand-in for Google Analytics v3 (not served by any registry reached here): it keeps what it is
 * given in memory and sends nothing.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

/** The easy tracker: one tracker for the app, told as each screen starts and stops. */
public class EasyTracker extends Tracker {

    private static EasyTracker instance;

    EasyTracker(GoogleAnalytics analytics) {
        super(analytics);
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker(GoogleAnalytics.getInstance(context));
        }
        return instance;
    }

    /** Sends a screen view for the activity. */
    public void activityStart(Activity activity) {
        set("&cd", activity.getClass().getName());
        send(MapBuilder.createAppView().build());
    }

    /** Sends nothing: a stop ends no hit in this stand-in. */
    public void activityStop(Activity activity) {
    }
}
