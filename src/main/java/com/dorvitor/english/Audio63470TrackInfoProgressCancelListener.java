package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Cancelling the "getting track info" dialog stops the running lookup and forgets its item.
 * Without a running lookup nothing happens.
 */
final class Audio63470TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {
	final Audio63470 activity;

	Audio63470TrackInfoProgressCancelListener(Audio63470 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (activity.trackInfoTask != null) {
			activity.trackInfoTask.cancel(true);
			activity.trackInfoTask = null;
			activity.pendingTrackItem = null;
			activity.removeDialog(3);
		}
	}
}
