/*
 * Stand-in for Google Analytics v3 (not served by any registry reached here): it keeps what it is
 * given in memory and sends nothing.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

/** The library's short-named way to the analytics instance. */
public final class ap {

    private ap() {
    }

    public static GoogleAnalytics a(Context context) {
        return GoogleAnalytics.getInstance(context);
    }
}
