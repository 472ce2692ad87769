/*
 * Toggles the activity's current-time view between visible and invisible on each run. The
 * activity's blinkHidden flag records which way the next run goes. A null view skips both the
 * toggle and the flag flip.
 */
package com.dorvitor.english;

import android.view.View;

final class BlinkRunnable10 implements Runnable {

	final Audio63646 activity;
	
	// Constructor
	
	BlinkRunnable10(Audio63646 activity) {
        this.activity = activity;
    }
	
    // Event handlers and callbacks
	
	@Override
	public void run() {
		 if (activity.timeCurrentView != null) {
	            if (activity.blinkHidden) {
	                activity.timeCurrentView.setVisibility(View.VISIBLE);
	            } else {
	                activity.timeCurrentView.setVisibility(View.INVISIBLE);
	            }

	            activity.blinkHidden = !activity.blinkHidden;
	        }
	}
}
