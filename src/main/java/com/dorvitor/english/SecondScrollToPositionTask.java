/*
 * When run, scrolls the given view to x 0 and to the vertical offset saved in Audio63668's
 * scrollY.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class SecondScrollToPositionTask implements Runnable {
	final Audio63668 audio;
	final ScrollView scrollView;
	
	SecondScrollToPositionTask(Audio63668 audio, ScrollView scrollView) {
		this.audio = audio;
		this.scrollView = scrollView;
	}
	
	@Override
	public final void run() {
		scrollView.scrollTo(0, audio.scrollY);
	}
}
