package com.dorvitor.english;

import android.view.View;

final class BlinkIndicatorTask3 implements Runnable {
	
	final Audio63645 activity;	
	
	BlinkIndicatorTask3(Audio63645 audio) {
		this.activity = audio;
	}
	
	@Override
	public final void run() {
		// Each run flips visibility between VISIBLE and INVISIBLE. INVISIBLE keeps the
		// view's layout space. It does not reschedule itself.
		if (this.activity.currentTimeView != null) {
			if (this.activity.blinkHidden) {
				this.activity.currentTimeView.setVisibility(View.VISIBLE);
			}
			else {
				this.activity.currentTimeView.setVisibility(View.INVISIBLE);
			}
			this.activity.blinkHidden = !this.activity.blinkHidden;
		}
	}
}
