/*
 * Each run toggles the current-time view between visible and invisible, so successive runs make it
 * blink. blinkHidden carries the phase from one run to the next.
 */
package com.dorvitor.english;

import android.view.View;

final class ControlBlinkRunnable implements Runnable {
    final Audio63474 activity;

    ControlBlinkRunnable(Audio63474 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // While the view is null, the phase is left unflipped.
        if (this.activity.currentTimeView != null) {
            // blinkHidden true means this run shows the view; it flips after every run.
            if (this.activity.blinkHidden) {
                this.activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                this.activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            this.activity.blinkHidden = !this.activity.blinkHidden;
        }
    }
}
