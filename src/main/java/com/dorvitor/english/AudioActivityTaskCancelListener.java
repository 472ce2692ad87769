package com.dorvitor.english;

import android.content.DialogInterface;

final class AudioActivityTaskCancelListener implements DialogInterface.OnCancelListener
{
	AudioActivityTaskCancelListener(AudioBrowserActivity activity)
	{
		this.activity = activity;
	}
	
	/**
	 * Cancels a pending info task, allowing interruption. When infoTask is null, nothing is done.
	 */
	@Override
	public void onCancel(DialogInterface dialog)
	{
		if (activity.infoTask != null)
		{
			activity.infoTask.cancel(true);
			
			AudioBrowserActivity.access$5100(activity);
			
			AudioBrowserActivity.access$4400(activity);
			
			activity.removeDialog(3);
		}
	}
	
	final AudioBrowserActivity activity;
}
