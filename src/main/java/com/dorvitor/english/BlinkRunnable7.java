/*
 * Flips the activity's blink view between visible and invisible on each run, with blinkHidden
 * tracking the current state; it does nothing while there is no blink view.
 */
package com.dorvitor.english;

import android.view.View;

final class BlinkRunnable7 implements Runnable {

	BlinkRunnable7 (Audio63632 audio63632) {
		activity = audio63632;
	}

	public void run () {

		if (activity.blinkView != null) {

			if (activity.blinkHidden) {
				activity.blinkView.setVisibility(View.VISIBLE);
			} else {
				activity.blinkView.setVisibility(View.INVISIBLE);
			}

			activity.blinkHidden = !activity.blinkHidden;
		}

	}

	private final Audio63632 activity;

}
