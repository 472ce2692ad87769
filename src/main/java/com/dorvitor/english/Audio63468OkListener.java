package com.dorvitor.english;

import android.content.DialogInterface;

/** Clears the track info flag when the dialog button is clicked (Audio63468). */
final class Audio63468OkListener implements DialogInterface.OnClickListener {
	final Audio63468 audioPlayer;
	
	Audio63468OkListener(Audio63468 player) {
		this.audioPlayer = player;
	}
	
	@Override public void onClick(DialogInterface dialog, int which) {
		// Clears the flag for any button, because which is ignored.
		audioPlayer.showingTrackInfo = false;
	}
}
