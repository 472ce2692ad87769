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
		// With no load task pending this does nothing. Otherwise the task is cancelled with
		// interruption and the loading dialog is removed.
		if (audio.trackInfoLoadTask != null)
		{
			audio.trackInfoLoadTask.cancel(true);
			audio.finishTrackInfoLoad();
			audio.clearTrackInfoTask();
			audio.removeDialog(3);
		}
	}
}
