package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Cancelling the track info dialog clears showingTrackInfo, so the dialog is not shown again on recreation.
 */
final class Audio63473TrackInfoCancelListener implements DialogInterface.OnCancelListener {
	final Audio63473 activity;

	Audio63473TrackInfoCancelListener(Audio63473 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}
}
