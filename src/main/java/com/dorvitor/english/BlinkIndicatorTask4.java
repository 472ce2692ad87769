package com.dorvitor.english;

import android.view.View;

/**
 * Each run shows the time view when wasStopped is true and hides it otherwise, then inverts the
 * flag. Repeated runs therefore make it blink. A null view skips everything.
 */
final class BlinkIndicatorTask4 implements Runnable {
    @Override
    public final void run() {
        boolean shouldShow;
        boolean wasStopped;
        if (!(activity.timeCurrentView != null)) {
            // do nothing
        } else {
	        shouldShow = activity.wasStopped;
	        if (shouldShow) {
	            activity.timeCurrentView.setVisibility(View.VISIBLE);
	        } else {
	            activity.timeCurrentView.setVisibility(View.INVISIBLE);
	        }
	
	        wasStopped = !activity.wasStopped;
	        activity.wasStopped = wasStopped;
        }
    }

    BlinkIndicatorTask4(Audio63669 activity) {
        this.activity = activity;
    }

    final Audio63669 activity;
}
