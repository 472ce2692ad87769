/*
 * Clears the activity's showingTrackInfo flag when the dialog it is attached to is cancelled.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DismissFlagCancelListener3 implements DialogInterface.OnCancelListener
{
	final Audio63666 activity;

	DismissFlagCancelListener3(Audio63666 activity)
	{
		this.activity = activity;
	}

	public final void onCancel(final DialogInterface dialog)
	{
		activity.showingTrackInfo = false;
	}
}
