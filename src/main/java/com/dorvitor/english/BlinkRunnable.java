package com.dorvitor.english;

import android.view.View;

// Toggles the visibility of the view to make it blink.
final class BlinkRunnable implements Runnable {

    final Audio63499 activity;

    BlinkRunnable(final Audio63499 activity) {
        this.activity = activity;
    }

    /**
     * One call makes one toggle: shown when blinkHidden is true, hidden otherwise, then the
     * flag flips. It does not repost itself.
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
