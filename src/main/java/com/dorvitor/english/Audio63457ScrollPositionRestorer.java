package com.dorvitor.english;

import android.widget.ScrollView;

/**
 * Posted on the track info scroll view; restores the saved vertical offset once the dialog has
 * laid out its text. The horizontal offset is always 0.
 */
final class Audio63457ScrollPositionRestorer implements Runnable {
	final Audio63457 activity;
	final ScrollView scrollView;

	Audio63457ScrollPositionRestorer(Audio63457 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
