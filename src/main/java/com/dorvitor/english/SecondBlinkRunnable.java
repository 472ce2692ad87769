/*
 * Flips the current-time view between visible and invisible each time it runs, so repeated runs
 * give a blink. blinkHidden says whether the view is now hidden, and a null view is left alone.
 */
package com.dorvitor.english;

import android.view.View;

final class SecondBlinkRunnable implements Runnable {

    final Audio63459 activity;

    SecondBlinkRunnable(Audio63459 activity) {
        this.activity = activity;
    }

    public final void run() {
        if (activity.currentTimeView != null) {
            if (activity.blinkHidden)
                activity.currentTimeView.setVisibility(View.VISIBLE);
            else
                activity.currentTimeView.setVisibility(View.INVISIBLE);

            activity.blinkHidden = !activity.blinkHidden;
        }
    }
}
