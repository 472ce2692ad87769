package com.dorvitor.english;

import android.view.View;

/**
 * Run by the ticker while paused: each run shows or hides the current time and flips
 * blinkHidden, so the time blinks.
 */
final class BlinkCallback implements Runnable {
	final Audio63454 activity;

	BlinkCallback(Audio63454 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (activity.currentTimeView != null) {
			if (activity.blinkHidden) {
				activity.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				activity.currentTimeView.setVisibility(View.INVISIBLE);
			}
			activity.blinkHidden = !activity.blinkHidden;
		}
	}
}
