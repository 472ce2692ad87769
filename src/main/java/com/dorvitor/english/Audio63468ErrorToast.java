package com.dorvitor.english;

import android.widget.Toast;

/** Displays an error message as a toast (Audio63468). */
final class Audio63468ErrorToast implements Runnable {
	final Audio63468 audioPlayer;
	
	Audio63468ErrorToast(Audio63468 player) {
		this.audioPlayer = player;
	}
	
	@Override public void run() {
		// Removes dialog 3, then shows a long toast with the activity as its context.
		audioPlayer.removeDialog(3);
		Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
