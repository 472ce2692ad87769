/*
 * Stand-in for Google Analytics v3 (not served by any registry reached here): it keeps what it is
 * given in memory and sends nothing.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;

import java.util.Map;

/** The library's short-named app tracker: sessions, screens, fields and hits. */
public final class bi extends Tracker {

    private int sessions;

    bi(GoogleAnalytics analytics) {
        super(analytics);
    }

    /** Starts a session. */
    public void a() {
        sessions++;
    }

    /** Sends a screen view for the activity. */
    public void a(Activity activity) {
        set("&cd", activity.getClass().getName());
        send(MapBuilder.createAppView().build());
    }

    /** Sets a field. */
    public void a(String key, String value) {
        set(key, value);
    }

    /** Sends a hit. */
    public void a(Map<String, String> hit) {
        send(hit);
    }
}
