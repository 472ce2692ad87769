package com.dorvitor.english;

import android.content.DialogInterface;

/** Handles cancellation of the "track info" dialog (Audio63468). */
final class Audio63468CancelListener implements DialogInterface.OnCancelListener {
	final Audio63468 audioPlayer;
	
	Audio63468CancelListener(Audio63468 player) {
		this.audioPlayer = player;
	}
	
	@Override public void onCancel(DialogInterface dialog) {
		// A cancel by back key or outside touch clears the flag, just as the OK listener does.
		audioPlayer.showingTrackInfo = false;
	}
}
