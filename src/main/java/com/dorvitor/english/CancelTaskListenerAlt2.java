/*
 * On dialog cancel, cancels any running trackInfoTask, clears it and pendingInfoItem, and removes
 * dialog 3. Nothing is done when no task is set.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelTaskListenerAlt2 implements DialogInterface.OnCancelListener 
{
	final Audio63478 audio;
	
	CancelTaskListenerAlt2(Audio63478 aA)
	{
		audio = aA;
	}
	
	@Override
	public final void onCancel(DialogInterface dialoginterface)
	{
		if(audio.trackInfoTask != null)
		{
			audio.trackInfoTask.cancel(true);
			audio.trackInfoTask = null;
			audio.pendingInfoItem = null;
			audio.removeDialog(3);
		}
	}
		
}
