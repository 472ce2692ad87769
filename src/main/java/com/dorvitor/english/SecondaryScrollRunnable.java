package com.dorvitor.english;

import android.widget.ScrollView;

/* Runnable object to scroll down the track info 
 * dialog's scroll view (secondary activity).
 */
final class SecondaryScrollRunnable implements Runnable {
	private final Audio63619 activity;
	private final ScrollView scrollView;
	
	SecondaryScrollRunnable(Audio63619 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}
	
	@Override
	public final void run() {
		// Restores the saved vertical offset; the horizontal offset is always 0.
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
