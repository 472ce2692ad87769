package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * The OK button of the track info dialog clears showingTrackInfo, so the dialog is not shown again on recreation.
 */
final class Audio63457TrackInfoOkListener implements DialogInterface.OnClickListener {
	final Audio63457 activity;

	Audio63457TrackInfoOkListener(Audio63457 activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
	}
}
