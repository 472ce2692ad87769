package com.dorvitor.english;

import android.widget.ScrollView;

/**
 * Restores the track info dialog's vertical scroll offset; trackInfoScrollY is read when this
 * runs, not when it is posted.
 */
final class Audio63633ScrollRunnable implements Runnable {

	Audio63633ScrollRunnable (Audio63633 audio63633, ScrollView view) {
		activity = audio63633;
		scrollView = view;
	}

	public void run () {

		scrollView.scrollTo(0, activity.trackInfoScrollY);

	}

	private final Audio63633 activity;

	private final ScrollView scrollView;

}
