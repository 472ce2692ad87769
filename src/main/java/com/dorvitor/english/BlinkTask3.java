package com.dorvitor.english;

import android.view.View;

final class BlinkTask3 implements Runnable {

    final Audio63661 activity;

    BlinkTask3(final Audio63661 audio) {
        super();
        this.activity = audio;
    }

    @Override
    public final void run() {
        if (this.activity.currentTimeView != null) {
            // Toggles the time label between VISIBLE and INVISIBLE. Each run flips the
            // flag for the next run.
            if (this.activity.blinkHidden) {
                this.activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                this.activity.currentTimeView.setVisibility(View.INVISIBLE);
            }

            this.activity.blinkHidden = !this.activity.blinkHidden;
        }
    }

}
