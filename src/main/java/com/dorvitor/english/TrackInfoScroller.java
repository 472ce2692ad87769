package com.dorvitor.english;

import android.widget.ScrollView;

/**
 * Posted on the track info scroll view; restores the saved vertical offset once the dialog has
 * laid out its text. The horizontal offset is always 0.
 */
final class TrackInfoScroller implements Runnable {
	final Audio63453 activity;
	final ScrollView scrollView;

	TrackInfoScroller(Audio63453 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
