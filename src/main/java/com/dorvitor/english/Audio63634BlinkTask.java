package com.dorvitor.english;

import android.view.View;

/**
 * Shows or hides the current time of Audio63634 in turn, so that it blinks while paused.
 */
final class Audio63634BlinkTask implements Runnable {

    final Audio63634 activity;

    Audio63634BlinkTask(Audio63634 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.currentTimeView != null) {
            activity.currentTimeView.setVisibility(activity.blinkHidden ? View.VISIBLE : View.INVISIBLE);
            activity.blinkHidden = !activity.blinkHidden;
        }
    }

}
