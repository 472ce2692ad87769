package com.dorvitor.english;

import android.app.Activity;
import android.util.Log;

/**
 * Follows the screens' lifecycle: each screen reports created, started, resumed, paused, stopped,
 * restarted, destroyed and back-pressed, and each report is logged. track, which EulaChecker calls
 * as every screen starts, starts the analytics session.
 */
final class LifecycleTracker {

    private static final String TAG = "LifecycleTracker";

    private LifecycleTracker() {
    }

    static void track(Activity activity) {
        Analytics.startSession(activity);
    }

    static void onCreate() {
        Log.d(TAG, "created");
    }

    static void onStart(Activity activity) {
        report("started", activity);
    }

    static void onResume(Activity activity) {
        report("resumed", activity);
    }

    static void onPause(Activity activity) {
        report("paused", activity);
    }

    static void onStop(Activity activity) {
        report("stopped", activity);
    }

    static void onRestart() {
        Log.d(TAG, "restarted");
    }

    static void onDestroy(Activity activity) {
        report("destroyed", activity);
    }

    static void onBackPressed(Activity activity) {
        report("back pressed", activity);
    }

    private static void report(String event, Activity activity) {
        Log.d(TAG, event + ": " + activity.getClass().getSimpleName());
    }
}
