package com.dorvitor.english;

import android.view.View;

/**
 * Toggles the elapsed-time label between shown and hidden on each run. blinkHidden holds the
 * next state.
 */
final class BlinkVisibilityRunnable implements Runnable {
    final Audio63627 activity;

    BlinkVisibilityRunnable(Audio63627 audio63627) {
        this.activity = audio63627;
    }

    @Override
    public final void run() {
        boolean nextState = false;
        // Without a label, the flag is left unchanged.
        if (this.activity.timeCurrentView != null) {
            if (this.activity.blinkHidden) {
                // INVISIBLE, unlike GONE, keeps the label's layout space.
                this.activity.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                this.activity.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            Audio63627 audio63627 = this.activity;
            if (!this.activity.blinkHidden) {
                nextState = true;
            }
            audio63627.blinkHidden = nextState;
        }
    }
}
