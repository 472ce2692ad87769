/*
 * Scrolls the given ScrollView to the activity's saved trackInfoScrollY, with x held at 0.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToPositionRunnable5 implements Runnable {

	ScrollToPositionRunnable5 (Audio63631 audio63631, ScrollView scrollView) {
		activity = audio63631;
		view = scrollView;
	}

	public void run () {

		view.scrollTo(0, activity.trackInfoScrollY);

	}

	private final Audio63631 activity;

	private final ScrollView view;

}
