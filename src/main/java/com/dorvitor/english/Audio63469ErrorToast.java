package com.dorvitor.english;

import android.widget.Toast;

/** Displays an error message as a toast (Audio63469). */
final class Audio63469ErrorToast implements Runnable {
	final Audio63469 audioPlayer;
	
	Audio63469ErrorToast(Audio63469 player) {
		this.audioPlayer = player;
	}
	
	@Override public void run() {
		// Removes dialog 3, then shows a long toast with the activity as its context.
		audioPlayer.removeDialog(3);
		Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
