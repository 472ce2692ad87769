/*
 * Stand-in for Google Analytics v3 (not served by any registry reached here): it keeps what it is
 * given in memory and sends nothing.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** The analytics instance: its opt-out flag and its trackers by property id. */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Map<String, Tracker> trackers = new HashMap<String, Tracker>();

    private boolean appOptOut;

    GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public synchronized Tracker getTracker(String propertyId) {
        Tracker tracker = trackers.get(propertyId);
        if (tracker == null) {
            tracker = new Tracker(this);
            trackers.put(propertyId, tracker);
        }
        return tracker;
    }

    /** Whether the app is opted out. */
    public boolean getAppOptOut() {
        return appOptOut;
    }

    /** Sets the app's opt-out. */
    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }
}
