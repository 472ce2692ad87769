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
		// With no info task, cancelling does nothing; otherwise the task is interrupted before the
		// dialog is removed.
		if(activity.trackInfoTask != null)
		{
			activity.trackInfoTask.cancel(true);
			Audio63653.refreshTrackInfoDialog(activity);			
			Audio63653.clearTrackInfo(activity);
			activity.removeDialog(3);
		}
	}
}
