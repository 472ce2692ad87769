/*
 * Makes the current-time view blink. Each run applies blinkOn to the view's visibility and then
 * flips the flag. A null view leaves the flag as it was.
 */
package com.dorvitor.english;

import android.view.View;

final class BlinkVisibilityTask2 implements Runnable {
	final Audio63668 audio;

	BlinkVisibilityTask2(Audio63668 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		if (audio.currentTimeView != null) {
			if (audio.blinkOn) {
				audio.currentTimeView.setVisibility(View.VISIBLE);
			}
			else {
				audio.currentTimeView.setVisibility(View.INVISIBLE);
			}

			audio.blinkOn = !audio.blinkOn;
		}
	}
}
