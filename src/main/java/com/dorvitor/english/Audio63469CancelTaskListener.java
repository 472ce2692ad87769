package com.dorvitor.english;

import android.content.DialogInterface;

/** Handles cancellation of the "please wait" dialog by cancelling the track info task (Audio63469). */
final class Audio63469CancelTaskListener implements DialogInterface.OnCancelListener {
	final Audio63469 audioPlayer;
	
	Audio63469CancelTaskListener(Audio63469 player) {
		this.audioPlayer = player;
	}
	
	@Override public void onCancel(DialogInterface dialog) {
		// Cleanup runs only when a task exists. cancel(true) allows the running task to be
		// interrupted.
		if (audioPlayer.trackInfoTask != null) {
			audioPlayer.trackInfoTask.cancel(true);
			audioPlayer.clearInfoTask();
			audioPlayer.clearPendingItem();
			audioPlayer.removeDialog(3);
		}
	}	
}
