/*
 * If a track-info task is pending when the dialog is cancelled, the task is cancelled with
 * interruption and cleared, the track info is reset, and dialog 3 is removed; otherwise the cancel
 * does nothing.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelLoadListener2
	implements DialogInterface.OnCancelListener
{
	final Audio63489 activity;

	CancelLoadListener2(Audio63489 paramAudio)
	{
		activity = paramAudio;
	}

	@Override
	public final void onCancel(DialogInterface paramDialogInterface)
	{
		if (activity.trackInfoTask != null)
		{
			activity.trackInfoTask.cancel(true);
			Audio63489.clearTrackInfoTask(activity);
			Audio63489.resetTrackInfo(activity);
			activity.removeDialog(3);
		}
	}
}
