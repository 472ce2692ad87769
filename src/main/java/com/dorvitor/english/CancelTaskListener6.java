/*
 * On dialog cancel, cancels any running infoTask, clears it and pendingInfoItem, and removes
 * dialog 3. Nothing happens when no task is set.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelTaskListener6 implements DialogInterface.OnCancelListener 
{
	final Audio63477 audio;
	
	CancelTaskListener6(Audio63477 aA)
	{
		audio = aA;
	}
	
	@Override
	public final void onCancel(DialogInterface dialoginterface)
	{
		if(audio.infoTask != null)
		{
			audio.infoTask.cancel(true);
			audio.infoTask = null;
			audio.pendingInfoItem = null;
			audio.removeDialog(3);
		}
	}
		
}
