/*
 * When run, scrolls the given view to x 0 and to the screen's saved trackInfoScrollY.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToPosition2 implements Runnable {
	final Audio63461 audio;
	final ScrollView scrollView;

	ScrollToPosition2(Audio63461 audio, ScrollView scrollView) {
		this.audio = audio;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, audio.trackInfoScrollY);
	}
}
