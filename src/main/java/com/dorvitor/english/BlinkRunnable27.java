package com.dorvitor.english;

import android.view.View;

/**
 * Each run shows or hides the current time view and flips blinkHidden, so repeated posting makes
 * it blink. It does nothing while the view is null.
 */
final class BlinkRunnable27 implements Runnable {

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		if (audio.currentTimeView != null) {
			if (audio.blinkHidden) {
				audio.currentTimeView.setVisibility(View.VISIBLE);
			}
			else {
				audio.currentTimeView.setVisibility(View.INVISIBLE);
			}

			// Negate the visibility flag so the next call to run will reverse the visibility of the element.
			audio.blinkHidden = !audio.blinkHidden;
		}
	}

	BlinkRunnable27(Audio63482 audio) {
		this.audio = audio;
	}

	final Audio63482 audio;
}
