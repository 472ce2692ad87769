/*
 * On each run, shows the current-time view if blinkHidden is set, otherwise hides it, then flips
 * the flag. A null view is skipped.
 */
package com.dorvitor.english;

import android.view.View;

final class BlinkIndicatorAlt implements Runnable {
	final Audio63462 audio;

	BlinkIndicatorAlt(Audio63462 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		if (audio.timeCurrentView != null) {
			if (audio.blinkHidden) {
				audio.timeCurrentView.setVisibility(View.VISIBLE);
			} else {
				audio.timeCurrentView.setVisibility(View.INVISIBLE);
			}
			audio.blinkHidden = !audio.blinkHidden;
		}
	}
}
