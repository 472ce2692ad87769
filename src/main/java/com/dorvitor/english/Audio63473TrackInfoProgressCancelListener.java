package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Cancelling the "getting track info" dialog stops the running lookup and forgets its item.
 * Without a running lookup nothing happens.
 */
final class Audio63473TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {
	final Audio63473 activity;

	Audio63473TrackInfoProgressCancelListener(Audio63473 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (activity.trackInfoAsyncTask != null) {
			activity.trackInfoAsyncTask.cancel(true);
			activity.trackInfoAsyncTask = null;
			activity.gettingTrackInfoItem = null;
			activity.removeDialog(3);
		}
	}
}
