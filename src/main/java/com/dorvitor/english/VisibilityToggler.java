package com.dorvitor.english;

import android.view.View;

final class VisibilityToggler implements Runnable {

	/** Reference to the host component. */
	final Audio63643 audio;


	/**
	 * Run-able task for toggling the visibility of the current audio playback
	 * time.
	 * 
	 * The status of the block is toggled each time this task is run.
	 * 
	 * @param newHost
	 *            the component to initialize with.
	 */
	VisibilityToggler(Audio63643 newHost) {
		audio = newHost;
	}


	/**
	 * Each run flips both blinkHidden and the view. The view is shown when the flag was true and
	 * hidden when it was false. With no view, nothing changes.
	 */
	@Override
	public final void run() {
		if (audio.currentTimeView != null) {
			if (audio.blinkHidden) {
				audio.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				audio.currentTimeView.setVisibility(View.INVISIBLE);
			}
			audio.blinkHidden = !audio.blinkHidden;
		}
	}
}
