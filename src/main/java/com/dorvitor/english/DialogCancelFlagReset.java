/*
 * Clears mShowingTrackInfo when the dialog this listener is attached to is cancelled, undoing the
 * flag set before showDialog(2).
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DialogCancelFlagReset implements DialogInterface.OnCancelListener
{
	final Audio63680 audio;
	
	DialogCancelFlagReset(Audio63680 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog)
	{
		audio.mShowingTrackInfo = false;
	}
}
