package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * The OK button of the track info dialog clears showingTrackInfo, so the dialog is not shown again on recreation.
 */
final class Audio63453TrackInfoOkListener implements DialogInterface.OnClickListener {
	final Audio63453 activity;

	Audio63453TrackInfoOkListener(Audio63453 activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
	}
}
