package com.dorvitor.english;

import android.content.DialogInterface;

/** Handles cancellation of the "track info" dialog (Audio63469). */
final class Audio63469CancelListener implements DialogInterface.OnCancelListener {
	final Audio63469 audioPlayer;
	
	Audio63469CancelListener(Audio63469 player) {
		this.audioPlayer = player;
	}
	
	@Override public void onCancel(DialogInterface dialog) {
		// A cancel by back key or outside touch clears the flag, just as the OK listener does.
		audioPlayer.showingTrackInfo = false;
	}
}
