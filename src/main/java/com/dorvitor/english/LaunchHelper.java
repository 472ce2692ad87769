package com.dorvitor.english;

import android.app.Activity;

/**
 * Goes on with the launch once the license agreement is accepted: starts the analytics session.
 */
final class LaunchHelper {

    private LaunchHelper() {
    }

    static void launch(Activity activity) {
        Analytics.initTrackers(activity.getApplicationContext());
        Analytics.syncOptIn(activity);
    }
}
