package com.dorvitor.english;

import android.view.View;

/** Toggles the visibility of the current-time view on each run. */
final class BlinkRunnable12 implements Runnable {
    final Audio63658 activity;

    BlinkRunnable12(Audio63658 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Each run shows the view if blinkHidden was true and hides it if false, then flips
        // the flag.
        if (this.activity.currentTimeView != null) {
            if (this.activity.blinkHidden) {
                this.activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                this.activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            this.activity.blinkHidden = !this.activity.blinkHidden;
        }
    }
}
