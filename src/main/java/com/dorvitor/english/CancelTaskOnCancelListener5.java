/*
 * When the dialog is cancelled, cancels any running track-info task with interruption, clears the
 * task and its pending item, and removes dialog 3.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelTaskOnCancelListener5 implements DialogInterface.OnCancelListener
{
	final Audio63465 audio;
	
	CancelTaskOnCancelListener5(final Audio63465 a) {
		audio = a;
	}		
	
	@Override
	public final void onCancel(DialogInterface arg0) 
	{
		if (audio.trackInfoTask != null) {
			audio.trackInfoTask.cancel(true);
			audio.trackInfoTask = null;
			audio.trackInfoItem = null;
			audio.removeDialog(3);
		}
	}
}
