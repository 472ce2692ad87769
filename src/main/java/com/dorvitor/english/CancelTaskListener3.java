/*
 * When the attached dialog is cancelled while a lookup task exists, the task is cancelled with
 * interruption allowed, its references are cleared and dialog 3 is removed.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelTaskListener3 implements DialogInterface.OnCancelListener
{
	final Audio63653 activity;

	CancelTaskListener3(Audio63653 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog)
	{
		if(activity.infoTask != null)
		{
			activity.infoTask.cancel(true);
			activity.infoTask = null;			
			activity.pendingTrackItem = null;
			activity.removeDialog(3);
		}
	}
}
