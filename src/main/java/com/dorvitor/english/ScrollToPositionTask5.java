/*
 * Scrolls the given view to the saved vertical offset trackInfoScrollY, read when the task runs,
 * not when it is built.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToPositionTask5 implements Runnable {
	private final Audio63630 activity;
	private final ScrollView view;
	
	ScrollToPositionTask5(Audio63630 audiobrowse, ScrollView scrollView) {
		this.activity = audiobrowse;
		this.view = scrollView;
	}

	public void run() {
		view.scrollTo(0, activity.trackInfoScrollY);
	}
}
