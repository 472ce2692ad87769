package com.dorvitor.english;

import android.widget.ScrollView;

/**
 * Runnable class that scrolls the track info dialog's ScrollView to the
 * stored vertical position.
 */
final class ScrollToPositionRunnable7 implements Runnable {

	/** Reference to parent activity. */
	final Audio63649 audio;

	/** The ScrollView. */
	final ScrollView scrollView;

	/**
	 * Creates a new instance of the ScrollToPositionRunnable7 class.
	 *
	 * @param owner the parent activity
	 * @param container reference to the ScrollView
	 */
	ScrollToPositionRunnable7( final Audio63649 owner, final ScrollView container ) {
		super();
		audio = owner;
		scrollView = container;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// x is always 0; only the stored vertical offset from trackInfoScrollY is restored.
		scrollView.scrollTo( 0, audio.trackInfoScrollY );
	}

}
