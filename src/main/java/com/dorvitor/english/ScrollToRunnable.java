/*
 * Scrolls the given ScrollView to the activity's trackInfoScrollY, which is read when the runnable
 * runs, not when it is created.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToRunnable implements Runnable {

	final Audio63646 activity;
	final ScrollView scrollView;
	
	// Constructor
	
	ScrollToRunnable(Audio63646 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }
	
    // Event handlers and callbacks

	@Override
	public void run() {
		
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
