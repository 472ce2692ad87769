package com.dorvitor.english;

import android.app.Activity;

/**
 * Reports the activities' lifecycle to analytics.
 */
final class LifecycleTracker {

    private LifecycleTracker() {
    }

    static void track(Activity activity) {
        Analytics.startSession(activity);
    }
}
