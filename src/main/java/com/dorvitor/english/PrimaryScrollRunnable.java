package com.dorvitor.english;

import android.widget.ScrollView;

/* Runnable object to scroll down the track info 
 * dialog's scroll view (primary activity).
 */
final class PrimaryScrollRunnable implements Runnable {
	private final Audio63504 activity;
	private final ScrollView scrollView;
	
	PrimaryScrollRunnable(Audio63504 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}
	
	@Override
	public final void run() {
		// Restores the saved vertical offset; the horizontal offset is always 0.
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
