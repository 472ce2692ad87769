package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToPositionRunnable6 implements Runnable {

	/** Reference to the host component. */
	final Audio63643 audio;

	/** The scroll view to be updated. */
	final ScrollView scrollView;


	/**
	 * Run-able task for restoring the scroll position of a scroll view.
	 * 
	 * @param host
	 *            the component to initialize with.
	 * @param view
	 *            the view to scroll.
	 */
	ScrollToPositionRunnable6(Audio63643 host, ScrollView view) {
		audio = host;
		scrollView = view;
	}


	/**
	 * x is always 0, so only the vertical position is restored. scrollPosition is read when the
	 * task runs, not when it is created.
	 */
	@Override
	public final void run() {
		scrollView.scrollTo(0, audio.scrollPosition);
	}
}
