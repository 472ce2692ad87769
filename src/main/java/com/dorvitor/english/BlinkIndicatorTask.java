package com.dorvitor.english;

import android.view.View;

final class BlinkIndicatorTask implements Runnable {
	private final Audio63630 activity;

	BlinkIndicatorTask(Audio63630 audiobrowse) {
		this.activity = audiobrowse;
	}

	/**
	 * Each run shows or hides the time view and flips blinkHidden, so repeated runs make it blink.
	 * A null view skips the flip.
	 */
	public void run() {
		if (activity.currentTimeView != null) {
			activity.currentTimeView.setVisibility(activity.blinkHidden ? View.VISIBLE : View.INVISIBLE);
			activity.blinkHidden = !activity.blinkHidden;
		}
	}
}
