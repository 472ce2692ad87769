/*
 * When its dialog is cancelled while an info task exists, cancels that task with interruption,
 * drops the pending item and removes dialog 3.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class LoadingDialogCancelListener implements DialogInterface.OnCancelListener
{
	final Audio63491 activity;

	LoadingDialogCancelListener(Audio63491 a_)
	{
		super();
		activity = a_;
	}

	@Override
	public final void onCancel(DialogInterface dialogInterface)
	{
		if(activity.infoTask != null)
		{
			activity.infoTask.cancel(true);
			activity.infoTask = null;
			activity.trackInfoItem = null;
			activity.removeDialog(3);
		}
	}
}
