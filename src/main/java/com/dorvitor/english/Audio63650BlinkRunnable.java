package com.dorvitor.english;

import android.view.View;

/**
 * Simple Runnable implementation handling toggling the visible state of the
 * timeCurrent View, in order to get it to "blink."
 */
final class Audio63650BlinkRunnable implements Runnable {

	/** Reference to parent activity. */
	final Audio63650 audio;

	/**
	 * Creates a new instance of the Audio63650BlinkRunnable class.
	 *
	 * @param owner the parent activity
	 */
	Audio63650BlinkRunnable( final Audio63650 owner ) {
		super();
		audio = owner;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// Without the view, nothing is toggled and the state does not flip.
		if ( audio.timeCurrent != null ) {
			// blinkHidden true means the next run shows the view; each run flips it, so repeated
			// posting makes it blink.
			if ( audio.blinkHidden ) {
				audio.timeCurrent.setVisibility( View.VISIBLE );
			} else {
				audio.timeCurrent.setVisibility( View.INVISIBLE );
			}
			audio.blinkHidden = !audio.blinkHidden;
		}
	}

}
