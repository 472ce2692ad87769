package com.dorvitor.english;

import android.view.View;

/**
 * Shows or hides the current time of Audio63644 in turn, so that it blinks while paused.
 */
final class Audio63644BlinkTask implements Runnable {

    final Audio63644 activity;

    Audio63644BlinkTask(Audio63644 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.currentTimeView != null) {
            activity.currentTimeView.setVisibility(activity.blinkVisible ? View.VISIBLE : View.INVISIBLE);
            activity.blinkVisible = !activity.blinkVisible;
        }
    }

}
