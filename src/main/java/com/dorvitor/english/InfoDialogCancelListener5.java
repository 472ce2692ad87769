/*
 * Clears Audio63491's showingTrackInfo flag when its dialog is cancelled, for example with the
 * back key.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class InfoDialogCancelListener5 implements DialogInterface.OnCancelListener
{
	final Audio63491 activity;

	InfoDialogCancelListener5(Audio63491 a_)
	{
		super();
		activity = a_;
	}

	@Override
	public final void onCancel(DialogInterface dialogInterface)
	{
		activity.showingTrackInfo = false;
	}
}
