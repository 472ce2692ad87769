package com.dorvitor.english;

import android.widget.ScrollView;

/**
 * Reads trackInfoScrollY when it runs, not when it is created, so the latest offset is used.
 */
final class ScrollToPositionTask6 implements Runnable {
	
	final Audio63644 audio;
	final ScrollView scrollView;
	
	ScrollToPositionTask6(Audio63644 audio, ScrollView scrollView) {
		this.audio = audio;
		this.scrollView = scrollView;
	}
	
	@Override
	public final void run() {
		this.scrollView.scrollTo(0, this.audio.trackInfoScrollY);
	}
}
