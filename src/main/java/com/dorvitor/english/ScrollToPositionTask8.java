/*
 * When run, scrolls the given view back to the vertical offset saved in audio.scrollY, with the
 * horizontal offset at zero.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToPositionTask8 implements Runnable {
	final Audio63667 audio;
	final ScrollView scrollView;
	
	ScrollToPositionTask8(Audio63667 audio, ScrollView scrollView) {
		this.audio = audio;
		this.scrollView = scrollView;
	}
	
	@Override
	public final void run() {
		scrollView.scrollTo(0, audio.scrollY);
	}
}
