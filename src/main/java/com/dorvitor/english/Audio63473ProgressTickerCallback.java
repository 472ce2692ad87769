package com.dorvitor.english;

import android.view.View;

/**
 * Run by the ticker while paused: each run shows or hides the current time and flips
 * blinkHidden, so the time blinks.
 */
final class Audio63473ProgressTickerCallback implements Runnable {
	final Audio63473 activity;

	Audio63473ProgressTickerCallback(Audio63473 activity) {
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
