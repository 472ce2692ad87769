/*
 * Scrolls the given ScrollView to infoScrollY as read when run executes, with the horizontal
 * offset at zero.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollRunnable7 implements Runnable {

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		view.scrollTo(0, audio.infoScrollY);
	}

	ScrollRunnable7(Audio63482 audio, ScrollView view) {
		this.audio = audio;
		this.view = view;
	}

	final Audio63482 audio;
	final ScrollView view;
}
