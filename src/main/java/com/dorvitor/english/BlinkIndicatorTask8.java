/*
 * Each run flips the current-time view between visible and invisible, so repeated runs make it
 * blink; nothing happens while that view is null.
 */
package com.dorvitor.english;

import android.view.View;

final class BlinkIndicatorTask8 implements Runnable {
	
	final Audio63497 audio;

	BlinkIndicatorTask8(Audio63497 a) {
		this.audio = a;
	}

	public final void run() {
		if (audio.currentTimeView != null) {
			if (audio.timeHidden) {
				audio.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				audio.currentTimeView.setVisibility(View.INVISIBLE);
			}

			audio.timeHidden = !audio.timeHidden;
		}
	}
}
