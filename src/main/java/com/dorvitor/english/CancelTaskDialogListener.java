/*
 * When the dialog is cancelled while a track-info task is running, cancels that task with
 * interruption allowed, clears the task and pending item references, and removes dialog 3.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelTaskDialogListener implements DialogInterface.OnCancelListener
{
	final Audio63666 activity;

	CancelTaskDialogListener(Audio63666 activity)
	{
		this.activity = activity;
	}

	public final void onCancel(final DialogInterface dialog)
	{
		if (activity.trackInfoTask != null)
		{
			activity.trackInfoTask.cancel(true);

			activity.trackInfoTask = null;
			activity.pendingInfoItem = null;
			activity.removeDialog(3);
		}
	}
}
