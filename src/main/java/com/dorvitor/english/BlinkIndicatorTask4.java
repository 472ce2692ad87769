package com.dorvitor.english;

import android.view.View;

/**
 * Each run shows the time view when blinkHidden is true and hides it otherwise, then inverts the
 * flag. Repeated runs therefore make it blink. A null view skips everything.
 */
final class BlinkIndicatorTask4 implements Runnable {
    @Override
    public final void run() {
        boolean shouldShow;
        boolean blinkHidden;
        if (!(activity.timeCurrentView != null)) {
            // do nothing
        } else {
	        shouldShow = activity.blinkHidden;
	        if (shouldShow) {
	            activity.timeCurrentView.setVisibility(View.VISIBLE);
	        } else {
	            activity.timeCurrentView.setVisibility(View.INVISIBLE);
	        }
	
	        blinkHidden = !activity.blinkHidden;
	        activity.blinkHidden = blinkHidden;
        }
    }

    BlinkIndicatorTask4(Audio63669 activity) {
        this.activity = activity;
    }

    final Audio63669 activity;
}
