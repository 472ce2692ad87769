package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo so the track info dialog is not shown again after a restore.
 */
final class Audio63633TrackInfoCancelListener implements DialogInterface.OnCancelListener {

	Audio63633TrackInfoCancelListener (Audio63633 audio63633) {
		activity = audio63633;
	}

	/**
	 * Cancelling the track info dialog clears the flag.
	 */
	public void onCancel (DialogInterface dialog) {

		activity.showingTrackInfo = false;

	}

	private final Audio63633 activity;

}
