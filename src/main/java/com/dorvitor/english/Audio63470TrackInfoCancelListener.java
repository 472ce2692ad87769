package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Cancelling the track info dialog clears showingTrackInfo, so the dialog is not shown again on recreation.
 */
final class Audio63470TrackInfoCancelListener implements DialogInterface.OnCancelListener {
	final Audio63470 activity;

	Audio63470TrackInfoCancelListener(Audio63470 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}
}
