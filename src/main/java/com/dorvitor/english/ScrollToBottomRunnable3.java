package com.dorvitor.english;

import android.widget.ScrollView;

/**
 * Posted on the track info scroll view; restores the saved vertical offset once the dialog has
 * laid out its text. The horizontal offset is always 0.
 */
final class ScrollToBottomRunnable3 implements Runnable {
	final Audio63452 activity;
	final ScrollView scrollView;

	ScrollToBottomRunnable3(Audio63452 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
