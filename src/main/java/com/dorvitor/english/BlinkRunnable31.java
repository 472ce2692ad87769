package com.dorvitor.english;

import android.view.View;

/**
 * Runnable that blinks the current time display.
 * 
 * Each run toggles currentTimeView between visible and invisible.
 * Uses setVisibility(View.INVISIBLE) to hide while keeping space.
 */
final class BlinkRunnable31 implements Runnable {

    final Audio63495 activity;

    BlinkRunnable31(Audio63495 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        // With no view nothing toggles, and the phase flag stays as it is.
        if (this.activity.currentTimeView != null) {
            if (this.activity.blinkHidden) {
                this.activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                this.activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            // The flag flips after each run, so two runs return the view to its starting
            // visibility.
            this.activity.blinkHidden = !this.activity.blinkHidden;
        }
    }
}
