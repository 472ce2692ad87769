package com.dorvitor.english;

import android.content.DialogInterface;

final class LegacyAudioTaskCancelListener implements DialogInterface.OnCancelListener
{
	LegacyAudioTaskCancelListener(AudioPlayerActivity activity)
	{
		this.activity = activity;
	}
	
	/**
	 * Cancels a pending info task, allowing interruption. When trackInfoTask is null, nothing is
	 * done.
	 */
	@Override
	public void onCancel(DialogInterface dialog)
	{
		if (activity.trackInfoTask != null)
		{
			activity.trackInfoTask.cancel(true);
			
			AudioPlayerActivity.access$5100(activity);
			
			AudioPlayerActivity.access$4400(activity);
			
			activity.removeDialog(3);
		}
	}
	
	final AudioPlayerActivity activity;
}
