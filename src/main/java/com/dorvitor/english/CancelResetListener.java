/*
 * Any cancel of the dialog it listens to sets showingTrackInfo on the Audio63489 activity back to
 * false.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelResetListener
	implements DialogInterface.OnCancelListener
{
	final Audio63489 activity;

	CancelResetListener(Audio63489 paramAudio)
	{
		activity = paramAudio;
	}

	@Override
	public final void onCancel(DialogInterface paramDialogInterface)
	{
		activity.showingTrackInfo = false;
	}
}
