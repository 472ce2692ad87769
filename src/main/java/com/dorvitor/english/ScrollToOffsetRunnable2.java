/*
 * Scrolls the given ScrollView to horizontal 0 and vertical trackInfoScrollY, with the offset read
 * when the runnable runs rather than when it is built.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToOffsetRunnable2 implements Runnable {
	final Audio63471 activity;
	final ScrollView scrollView;

	ScrollToOffsetRunnable2(Audio63471 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
