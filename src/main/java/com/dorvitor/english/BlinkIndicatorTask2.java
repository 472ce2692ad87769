package com.dorvitor.english;

import android.view.View;

final class BlinkIndicatorTask2 implements Runnable {
	private final Audio63631 activity;

	BlinkIndicatorTask2(Audio63631 audiobrowse) {
		this.activity = audiobrowse;
	}

	/**
	 * Each run shows or hides the time view and flips blinkHidden, so repeated runs make it
	 * blink. A null view skips the flip.
	 */
	public void run() {
		if (activity.timeCurrentView != null) {
			activity.timeCurrentView.setVisibility(activity.blinkHidden ? View.VISIBLE : View.INVISIBLE);
			activity.blinkHidden = !activity.blinkHidden;
		}
	}
}
