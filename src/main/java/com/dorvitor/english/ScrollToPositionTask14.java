/*
 * When run, scrolls the given ScrollView to the saved track-info vertical offset, with x fixed at
 * 0.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToPositionTask14 implements Runnable {
	
	final Audio63496 audio;
	final ScrollView view;

	ScrollToPositionTask14(Audio63496 a, ScrollView view) {
		this.audio = a;
		this.view = view;
	}

	public final void run() {
		view.scrollTo(0, audio.trackInfoScrollY);
	}
}
