package com.dorvitor.english;

final class BlinkIndicatorTask3 implements Runnable {
	
	final Audio63645 activity;	
	
	BlinkIndicatorTask3(Audio63645 audio) {
		this.activity = audio;
	}
	
	@Override
	public final void run() {
		// Each run flips visibility between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps the
		// view's layout space. It does not reschedule itself.
		if (this.activity.currentTimeView != null) {
			if (this.activity.infoRequested) {
				this.activity.currentTimeView.setVisibility(0);
			}
			else {
				this.activity.currentTimeView.setVisibility(4);
			}
			this.activity.infoRequested = !this.activity.infoRequested;
		}
	}
}
