package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Cancelling the track info dialog clears showingTrackInfo, so the dialog is not shown again on recreation.
 */
final class Audio63457TrackInfoCancelListener implements DialogInterface.OnCancelListener {
	final Audio63457 activity;

	Audio63457TrackInfoCancelListener(Audio63457 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}
}
