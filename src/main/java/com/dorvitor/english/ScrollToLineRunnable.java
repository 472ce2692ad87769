/*
 * Scrolls the view to audio.infoScrollY, read when the runnable runs rather than when it was
 * created.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToLineRunnable implements Runnable {
	final Audio63460 audio;
	final ScrollView view;
	
	ScrollToLineRunnable(final Audio63460 audio, final ScrollView inView) {
		this.audio = audio;
		view = inView;
	}

	@Override
	public final void run() {
    	view.scrollTo(0, audio.infoScrollY);
	}
}
