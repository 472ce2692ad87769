/*
 * On dialog cancel, it cancels a running trackInfoTask with interruption allowed, clears the task
 * and the pending item through the activity and removes dialog 3; with no task nothing happens.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelLoadingOnCancel implements DialogInterface.OnCancelListener {
	final Audio63471 activity;

	CancelLoadingOnCancel(Audio63471 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (activity.trackInfoTask != null) {
			activity.trackInfoTask.cancel(true);
			activity.clearInfoTask();
			activity.clearPendingItem();
			activity.removeDialog(3);
		}
	}
}
