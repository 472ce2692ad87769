/*
 * Any click on the dialog, whichever button index paramInt carries, sets showingTrackInfo on the
 * Audio63489 activity to false.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class ClickResetListener
	implements DialogInterface.OnClickListener
{
	final Audio63489 activity;

	ClickResetListener(Audio63489 paramAudio)
	{
		activity = paramAudio;
	}

	@Override
	public final void onClick(DialogInterface paramDialogInterface, int paramInt)
	{
		activity.showingTrackInfo = false;
	}
}
