/*
 * When the dialog is cancelled, cancels any running track-info task with interruption, clears the
 * task and pendingInfoItem, and removes dialog 3 so it closes.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelTaskOnCancelListenerAlt implements DialogInterface.OnCancelListener
{
	final Audio63466 audio;

	CancelTaskOnCancelListenerAlt(final Audio63466 a) {
		this.audio = a;
	}		
	
	@Override
	public final void onCancel(DialogInterface arg0) 
	{
		if (audio.trackInfoTask != null) {
			audio.trackInfoTask.cancel(true);
			audio.trackInfoTask = null;
			audio.pendingInfoItem = null;
			audio.removeDialog(3);			
		}
	}
}
