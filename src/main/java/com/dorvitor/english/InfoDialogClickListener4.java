/*
 * Clears Audio63491's showingTrackInfo flag when any button of its dialog is clicked; the button
 * index is ignored.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class InfoDialogClickListener4 implements DialogInterface.OnClickListener
{
	final Audio63491 activity;

	InfoDialogClickListener4(Audio63491 a_)
	{
		super();
		activity = a_;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int i)
	{
		activity.showingTrackInfo = false;
	}
}
