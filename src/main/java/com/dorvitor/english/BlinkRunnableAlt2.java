package com.dorvitor.english;

import android.view.View;

/**
 * Runnable for blinking effect in Audio63677.
 * Captures activity reference.
 */
final class BlinkRunnableAlt2 implements Runnable {
    final Audio63677 activity;
    
    BlinkRunnableAlt2(Audio63677 act) {
        activity = act;
    }
    
    @Override
    public final void run() {
        // Each run flips blinkHidden and shows the view when it was true, so successive runs
        // alternate visibility. It does nothing until the view exists.
        if (activity.timeCurrentView != null) {
            if (activity.blinkHidden) {
                activity.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                activity.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            activity.blinkHidden =
                    !activity.blinkHidden;
        }
    }
}
