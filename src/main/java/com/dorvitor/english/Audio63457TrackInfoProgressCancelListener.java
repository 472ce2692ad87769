package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Cancelling the "getting track info" dialog stops the running lookup and forgets its item.
 * Without a running lookup nothing happens.
 */
final class Audio63457TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {
	final Audio63457 activity;

	Audio63457TrackInfoProgressCancelListener(Audio63457 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (activity.infoTask != null) {
			activity.infoTask.cancel(true);
			activity.infoTask = null;
			activity.pendingInfoItem = null;
			activity.removeDialog(3);
		}
	}
}
