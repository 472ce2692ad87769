/*
 * Flips the current-time view between visible and invisible on each run, so repeated runs make it
 * blink. blinkHidden records whether the view is now hidden, and nothing happens while the view is
 * null.
 */
package com.dorvitor.english;

import android.view.View;

final class BlinkRunnable19 implements Runnable {

    final Audio63458 activity;

    BlinkRunnable19(Audio63458 activity) {
        this.activity = activity;
    }

    public final void run() {
        if (activity.currentTimeView != null) {
            if (activity.blinkHidden)
                activity.currentTimeView.setVisibility(View.VISIBLE);
            else
                activity.currentTimeView.setVisibility(View.INVISIBLE);

            activity.blinkHidden = !activity.blinkHidden;
        }
    }
}
