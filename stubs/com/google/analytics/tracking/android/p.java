/*
 * Stand-in for Google Analytics v3 (not served by any registry reached here): it keeps what it is
 * given in memory and sends nothing.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

/** The library's short-named easy tracker: one tracker for the app. */
public final class p {

    private static bi tracker;

    private p() {
    }

    public static synchronized bi a(Context context) {
        if (tracker == null) {
            tracker = new bi(GoogleAnalytics.getInstance(context));
        }
        return tracker;
    }
}
