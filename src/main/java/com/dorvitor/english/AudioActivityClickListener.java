/*
 * Clears the activity's showingTrackInfo flag on a press of any dialog button, whatever index
 * arrives in which.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class AudioActivityClickListener implements DialogInterface.OnClickListener
{
	AudioActivityClickListener(Audio63637 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		activity.showingTrackInfo = false;
	}
	
	final Audio63637 activity;
}
