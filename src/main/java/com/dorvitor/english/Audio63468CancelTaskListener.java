package com.dorvitor.english;

import android.content.DialogInterface;

/** Handles cancellation of the "please wait" dialog by cancelling the track info task (Audio63468). */
final class Audio63468CancelTaskListener implements DialogInterface.OnCancelListener {
	final Audio63468 audioPlayer;
	
	Audio63468CancelTaskListener(Audio63468 player) {
		this.audioPlayer = player;
	}
	
	@Override public void onCancel(DialogInterface dialog) {
		// Cleanup runs only when a task exists. cancel(true) allows the running task to be
		// interrupted.
		if (audioPlayer.metadataTask != null) {
			audioPlayer.metadataTask.cancel(true);
			audioPlayer.metadataTask = null;
			audioPlayer.pendingTrackInfoItem = null;
			audioPlayer.removeDialog(3);
		}
	}	
}
