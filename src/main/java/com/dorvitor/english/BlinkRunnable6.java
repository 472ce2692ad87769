package com.dorvitor.english;

import android.view.View;

final class BlinkRunnable6 implements Runnable {
    final Audio63628 activity;

    BlinkRunnable6(Audio63628 activity) {
        this.activity = activity;
    }

    /**
     * Each run shows the time view when blinkHidden is true or hides it, then flips the flag, so
     * successive runs alternate.
     */
    public final void run() {
        if(this.activity.currentTimeView != null) {
            if(this.activity.blinkHidden) {
                this.activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                this.activity.currentTimeView.setVisibility(View.INVISIBLE);
            }

            boolean toggled;
            if(this.activity.blinkHidden) {
                toggled = false;
            } else {
                toggled = true;
            }

            this.activity.blinkHidden = toggled;
        }

    }
}
