/*
 * Cancelling the loading dialog interrupts a running track info load, clears the item and task
 * through the activity's helpers, then removes dialog 3.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelTrackInfoListenerAltB implements DialogInterface.OnCancelListener
{
	final Audio63681 audio;
	
	CancelTrackInfoListenerAltB(Audio63681 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog)
	{
		if (audio.trackInfoLoadTask != null)
		{
			audio.trackInfoLoadTask.cancel(true);
			audio.clearTrackInfoItem();
			audio.clearTrackInfoTask();
			audio.removeDialog(3);
		}
	}
}
