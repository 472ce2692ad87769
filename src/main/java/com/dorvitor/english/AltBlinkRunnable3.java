package com.dorvitor.english;

import android.view.View;

final class AltBlinkRunnable3 implements Runnable {
	final Audio63480 activity;
	
	AltBlinkRunnable3(Audio63480 audio) {
		activity = audio;
	}
	
	@Override
	public final void run() {
		if (activity.currentTimeView != null) {
			// Each run shows or hides the time view based on blinkHidden, then flips the flag,
			// so repeated runs make it blink.
			if (activity.blinkHidden) {
				activity.currentTimeView.setVisibility(View.VISIBLE);					
			} 
			else {
				activity.currentTimeView.setVisibility(View.INVISIBLE);		
			} 
			
			activity.blinkHidden = !activity.blinkHidden;
		}
	}
}
