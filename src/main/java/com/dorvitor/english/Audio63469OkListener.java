package com.dorvitor.english;

import android.content.DialogInterface;

/** Clears the track info flag when the dialog button is clicked (Audio63469). */
final class Audio63469OkListener implements DialogInterface.OnClickListener {
	final Audio63469 audioPlayer;
	
	Audio63469OkListener(Audio63469 player) {
		this.audioPlayer = player;
	}
	
	@Override public void onClick(DialogInterface dialog, int which) {
		// Clears the flag for any button, because which is ignored.
		audioPlayer.showingTrackInfo = false;
	}
}
