/*
 * A click on any of the dialog's buttons, whatever its id, clears the activity's showingTrackInfo
 * flag.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener
{
	final Audio63653 activity;

	DismissClickListener(Audio63653 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int id)
	{
		activity.showingTrackInfo = false;
	}
}
