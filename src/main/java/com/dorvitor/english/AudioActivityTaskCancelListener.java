/*
 * On a cancel of the loading dialog, it cancels the running info task with interruption allowed,
 * drops the task and its pending item, and removes dialog 3. Without a task it does nothing.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class AudioActivityTaskCancelListener implements DialogInterface.OnCancelListener
{
	AudioActivityTaskCancelListener(Audio63637 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onCancel(DialogInterface dialog)
	{
		if (activity.infoTask != null)
		{
			activity.infoTask.cancel(true);
			
			activity.infoTask = null;
			
			activity.pendingItem = null;
			
			activity.removeDialog(3);
		}
	}
	
	final Audio63637 activity;
}
