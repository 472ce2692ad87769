/*
 * Cancelling the dialog stops the running track-info task with interruption allowed and clears the
 * item and task fields that tracked it.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelLoadingListener implements DialogInterface.OnCancelListener {
	private final Audio63630 activity;
	
	CancelLoadingListener(Audio63630 audiobrowse) {
		this.activity = audiobrowse;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// With no task running, nothing is cleared and dialog 3 stays in place.
		if (activity.trackInfoAsyncTask != null) {
			activity.trackInfoAsyncTask.cancel(true);

			Audio63630.clearTrackInfoItem(activity);
			Audio63630.clearTrackInfoTask(activity);
			activity.removeDialog(3);
		}
	}
}
