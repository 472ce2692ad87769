package com.dorvitor.english;

import android.widget.ScrollView;

/**
 * Posted on the track info scroll view; restores the saved vertical offset once the dialog has
 * laid out its text. The horizontal offset is always 0.
 */
final class Audio63470TrackInfoScrollRunnable implements Runnable {
	final Audio63470 activity;
	final ScrollView scrollView;

	Audio63470TrackInfoScrollRunnable(Audio63470 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
