/*
 * Toggles the current-time view between visible and invisible on each run, flipping blinkHidden to
 * record the next state. Does nothing while the view is null.
 */
package com.dorvitor.english;

import android.view.View;

final class BlinkIndicator implements Runnable {
	final Audio63461 audio;

	BlinkIndicator(Audio63461 audio) {
		this.audio = audio;
	}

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
