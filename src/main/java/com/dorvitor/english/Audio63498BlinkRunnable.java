package com.dorvitor.english;

import android.view.View;

// Toggles the visibility of the current time view to make it blink.
final class Audio63498BlinkRunnable implements Runnable {

    final Audio63498 activity;

    Audio63498BlinkRunnable(final Audio63498 activity) {
        this.activity = activity;
    }

    /**
     * One call makes one toggle: shown when blinkHidden is true, hidden otherwise, then the
     * flag flips. The ticker that runs it does the reposting.
     */
    @Override
    public final void run() {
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
