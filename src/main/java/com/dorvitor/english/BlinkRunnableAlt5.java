/*
 * Each run flips the visibility of the activity's current-time view, using INVISIBLE so its layout
 * space stays reserved. It never reposts itself.
 */
package com.dorvitor.english;

import android.view.View;

final class BlinkRunnableAlt5 implements Runnable {

    final Audio63496 activity;

    BlinkRunnableAlt5(Audio63496 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        // With no view, the phase flag is left unchanged.
        if (this.activity.timeCurrentView != null) {
            if (this.activity.blinkHidden) {
                this.activity.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                this.activity.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            // blinkHidden holds the phase: true means the next run shows the view.
            this.activity.blinkHidden = !this.activity.blinkHidden;
        }
    }
}
