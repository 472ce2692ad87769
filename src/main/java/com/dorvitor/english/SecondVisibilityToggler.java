package com.dorvitor.english;

import android.view.View;

final class SecondVisibilityToggler implements Runnable {

	/** Reference to the host component. */
	final Audio63644 audio;


	/**
	 * Run-able task for toggling the visibility of the current audio playback
	 * time.
	 * 
	 * The status of the block is toggled each time this task is run.
	 * 
	 * @param newHost
	 *            the component to initialize with.
	 */
	SecondVisibilityToggler(Audio63644 newHost) {
		audio = newHost;
	}


	/**
	 * Each run inverts blinkHidden and the visibility. The view becomes visible when the flag
	 * was true and invisible otherwise. Without a view, the flag stays as it is.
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
