/*
 * When the track info loading dialog is cancelled, this interrupts any pending load task, drops it
 * and the pending item, and removes dialog 3.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelTrackInfoListener4 implements DialogInterface.OnCancelListener
{
	final Audio63680 audio;
	
	CancelTrackInfoListener4(Audio63680 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog)
	{
		if (audio.mTrackInfoLoadTask != null)
		{
			audio.mTrackInfoLoadTask.cancel(true);
			audio.mTrackInfoLoadTask = null;
			audio.mCurrentTrackInfo = null;
			audio.removeDialog(3);
		}
	}
}
