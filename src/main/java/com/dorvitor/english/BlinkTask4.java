package com.dorvitor.english;

import android.view.View;

/** Toggles the visibility of the current time view. */
final class BlinkTask4 implements Runnable {

    final Audio63464 activity;

    BlinkTask4(Audio63464 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // blinkHidden holds the blink phase and flips on each run; while the view is null
        // the phase holds.
        if (activity.timeCurrentView != null) {
            if (activity.blinkHidden) {
                activity.timeCurrentView.setVisibility(View.VISIBLE);
            }
            else {
                activity.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            activity.blinkHidden = !activity.blinkHidden;
        }
    }
}
