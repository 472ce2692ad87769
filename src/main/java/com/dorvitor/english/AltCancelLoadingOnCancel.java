/*
 * When the dialog is cancelled, it cancels any running trackInfoTask, clears the task and
 * trackInfoItem and removes dialog 3; with no task it does nothing.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class AltCancelLoadingOnCancel implements DialogInterface.OnCancelListener {
	final Audio63472 activity;

	AltCancelLoadingOnCancel(Audio63472 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (activity.trackInfoTask != null) {
			activity.trackInfoTask.cancel(true);
			activity.trackInfoTask = null;
			activity.trackInfoItem = null;
			activity.removeDialog(3);
		}
	}
}
