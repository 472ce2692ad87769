/*
 * Clears mShowingTrackInfo whenever any button of the attached dialog is clicked, whatever the
 * value of which.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DialogClickFlagReset implements DialogInterface.OnClickListener
{
	final Audio63680 audio;
	
	DialogClickFlagReset(Audio63680 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		audio.mShowingTrackInfo = false;
	}
}
