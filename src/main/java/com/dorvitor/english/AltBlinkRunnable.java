/*
 * Each run flips the current time view between visible and invisible, so posting it again and
 * again makes the time blink.
 */
package com.dorvitor.english;

import android.view.View;

// Toggles the visibility of the current time view
final class AltBlinkRunnable implements Runnable {
    final Audio63636 activity;

    AltBlinkRunnable(Audio63636 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // blinkHidden records the last state set; with no view the flag is left alone, so the next
        // run starts from the same state.
        if (activity.currentTimeView != null) {
            if (activity.blinkHidden) {
                activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            activity.blinkHidden = !activity.blinkHidden;
        }
    }
}
