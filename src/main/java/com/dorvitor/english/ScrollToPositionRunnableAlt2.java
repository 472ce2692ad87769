/*
 * Moves the given ScrollView to the Audio63632 activity's saved trackInfoScrollY, keeping the
 * horizontal offset at 0.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToPositionRunnableAlt2 implements Runnable {

	ScrollToPositionRunnableAlt2 (Audio63632 audio63632, ScrollView scrollView) {
		activity = audio63632;
		view = scrollView;
	}

	public void run () {

		view.scrollTo(0, activity.trackInfoScrollY);

	}

	private final Audio63632 activity;

	private final ScrollView view;

}
