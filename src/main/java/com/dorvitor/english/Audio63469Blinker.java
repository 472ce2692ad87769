package com.dorvitor.english;

import android.view.View;

/** Toggles the visibility of the current time view so that it blinks (Audio63469). */
final class Audio63469Blinker implements Runnable {
	final Audio63469 audioPlayer;
	
	Audio63469Blinker(Audio63469 player) {
		audioPlayer = player;
	}
	
	@Override public final void run() {
		// Each run flips blinkHidden, so repeated runs alternate the view between visible and
		// invisible. Nothing happens while currentTimeView is null.
		if (audioPlayer.currentTimeView != null) {
			if (audioPlayer.blinkHidden) {
				audioPlayer.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				audioPlayer.currentTimeView.setVisibility(View.INVISIBLE);
			}
			audioPlayer.blinkHidden = !audioPlayer.blinkHidden;
		}
	}
}
