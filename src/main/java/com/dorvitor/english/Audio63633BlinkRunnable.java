package com.dorvitor.english;

import android.view.View;

/**
 * Toggles the current time view on each run, so the ticker makes it blink while paused.
 */
final class Audio63633BlinkRunnable implements Runnable {

	Audio63633BlinkRunnable (Audio63633 audio63633) {
		activity = audio63633;
	}

	/**
	 * Shown when blinkHidden is true, hidden otherwise, then the flag flips. Without a view the
	 * flag stays as it is.
	 */
	public void run () {

		if (activity.currentTimeView != null) {

			if (activity.blinkHidden) {
				activity.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				activity.currentTimeView.setVisibility(View.INVISIBLE);
			}

			activity.blinkHidden = !activity.blinkHidden;

		}

	}

	private final Audio63633 activity;

}
