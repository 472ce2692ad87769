/*
 * Cancelling the dialog interrupts and forgets a running trackInfoTask, clears its pending item
 * and removes dialog 3. With no task in progress it does nothing.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class LegacyAudioTaskCancelListener implements DialogInterface.OnCancelListener
{
	LegacyAudioTaskCancelListener(Audio63636 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onCancel(DialogInterface dialog)
	{
		if (activity.trackInfoTask != null)
		{
			activity.trackInfoTask.cancel(true);
			
			activity.trackInfoTask = null;
			
			activity.pendingTrackInfoItem = null;
			
			activity.removeDialog(3);
		}
	}
	
	final Audio63636 activity;
}
