package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo so the track info dialog is not shown again after a restore.
 */
final class Audio63633TrackInfoOkListener implements DialogInterface.OnClickListener {

	Audio63633TrackInfoOkListener (Audio63633 audio63633) {
		activity = audio63633;
	}

	/**
	 * Any button closes the track info dialog, so the flag is cleared.
	 */
	public void onClick (DialogInterface dialog, int which) {

		activity.showingTrackInfo = false;

	}

	private final Audio63633 activity;

}
