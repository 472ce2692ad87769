package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when the attached dialog is cancelled, undoing the flag that is set just
 * before showDialog(2).
 */
final class DialogCancelFlagResetAlt implements DialogInterface.OnCancelListener
{
	final Audio63681 audio;
	
	DialogCancelFlagResetAlt(Audio63681 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog)
	{
		audio.showingTrackInfo = false;
	}
}
