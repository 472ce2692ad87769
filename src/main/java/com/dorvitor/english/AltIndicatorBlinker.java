/*
 * Each run flips timeCurrentView between visible and invisible and records the new state in
 * blinkHidden. It does nothing while that view is null, and it does not reschedule itself.
 */
package com.dorvitor.english;

import android.view.View;

final class AltIndicatorBlinker implements Runnable {
	final Audio63472 activity;

	AltIndicatorBlinker(Audio63472 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (activity.timeCurrentView != null) {
			if (activity.blinkHidden) {
				activity.timeCurrentView.setVisibility(View.VISIBLE);
			} else {
				activity.timeCurrentView.setVisibility(View.INVISIBLE);
			}
			activity.blinkHidden = !activity.blinkHidden;
		}
	}
}
