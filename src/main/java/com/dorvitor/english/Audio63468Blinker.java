package com.dorvitor.english;

import android.view.View;

/** Toggles the visibility of the current time view so that it blinks (Audio63468). */
final class Audio63468Blinker implements Runnable {
	final Audio63468 audioPlayer;
	
	Audio63468Blinker(Audio63468 player) {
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
