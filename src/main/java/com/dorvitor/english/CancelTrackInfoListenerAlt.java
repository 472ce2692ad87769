/*
 * Cancelling the loading dialog interrupts a running infoTask, clears it and trackInfoItem, then
 * removes dialog 3; with no task pending it does nothing.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelTrackInfoListenerAlt implements DialogInterface.OnCancelListener
{
	final Audio63452 audio;
	
	CancelTrackInfoListenerAlt(Audio63452 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog)
	{
		if (audio.infoTask != null)
		{
			audio.infoTask.cancel(true);
			audio.infoTask = null;
			audio.trackInfoItem = null;
			audio.removeDialog(3);
		}
	}
}
