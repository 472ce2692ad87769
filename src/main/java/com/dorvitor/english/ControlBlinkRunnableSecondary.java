package com.dorvitor.english;

import android.view.View;

/**
 * Each run toggles the current-time view, giving a blink when posted repeatedly.
 */
final class ControlBlinkRunnableSecondary implements Runnable {
    final Audio63475 activity;

    ControlBlinkRunnableSecondary(Audio63475 activity) {
        this.activity = activity;
    }

    public final void run() {
        if (this.activity.currentTimeView != null) {
            // blinkHidden holds the phase: true means this run shows the view. It flips after every run.
            if (this.activity.blinkHidden) {
                this.activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                this.activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            this.activity.blinkHidden = !this.activity.blinkHidden;
        }
    }
}
