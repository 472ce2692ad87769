/*
 * Clears the activity's showingTrackInfo flag when any button of the dialog is clicked, whichever
 * button it is.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DismissFlagClickListener3 implements DialogInterface.OnClickListener
{
	final Audio63666 activity;
	
	DismissFlagClickListener3(Audio63666 activity)
	{
		this.activity = activity;
	}
	
	public final void onClick(final DialogInterface dialog, final int which)
	{
		activity.showingTrackInfo = false;
	}
}
