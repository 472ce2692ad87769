package com.dorvitor.english;

import android.view.View;

/* Toggles the visibility of the current time text view 
 * to make it blink (secondary activity).
 */
final class SecondaryBlinkRunnable implements Runnable {
	private final Audio63619 activity;
	
	SecondaryBlinkRunnable(Audio63619 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// Without a view the phase is not flipped either.
		if (activity.currentTimeView != null) {
			// blinkHidden is the blink phase: true shows the view, false hides it, and each run
			// flips it.
			if (activity.blinkHidden == true) {
				activity.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				activity.currentTimeView.setVisibility(View.INVISIBLE);
			}
			if (activity.blinkHidden == true) {
				activity.blinkHidden = false;
			} else {
				activity.blinkHidden = true;
			}
		}
	}
}
