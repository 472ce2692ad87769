/*
 * Clears showingTrackInfo when any button of the attached dialog is clicked; the which argument is
 * ignored, so every button acts alike.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DialogClickFlagResetAlt implements DialogInterface.OnClickListener
{
	final Audio63681 audio;
	
	DialogClickFlagResetAlt(Audio63681 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		audio.showingTrackInfo = false;
	}
}
