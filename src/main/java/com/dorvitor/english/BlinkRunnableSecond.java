/*
 * Toggles the activity's current-time view between visible and invisible on each run. The
 * activity's finishing flag records which way the next run goes. A null view skips both the toggle
 * and the flag flip.
 */
package com.dorvitor.english;

import android.view.View;

final class BlinkRunnableSecond implements Runnable {

	final Audio63647 activity;
	
	// Constructor
	
	BlinkRunnableSecond(Audio63647 activity) {
        this.activity = activity;
    }
	
    // Event handlers and callbacks
	
	@Override
	public void run() {
		 if (activity.currentTimeView != null) {
	            if (activity.finishing) {
	                activity.currentTimeView.setVisibility(View.VISIBLE);
	            } else {
	                activity.currentTimeView.setVisibility(View.INVISIBLE);
	            }

	            activity.finishing = !activity.finishing;
	        }
	}
}
