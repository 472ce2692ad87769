package com.dorvitor.english;

import android.widget.ScrollView;

/**
 * Posted on the track info scroll view so the saved vertical offset is applied after the dialog
 * has laid out the new text. The horizontal offset is always 0.
 */
final class ScrollToBottom3 implements Runnable {
	final Audio63472 activity;
	final ScrollView scrollView;

	ScrollToBottom3(Audio63472 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
