/*
 * Any button press on the dialog, whatever which is, resets the activity's showingTrackInfo flag.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class LegacyAudioClickListener implements DialogInterface.OnClickListener
{
	LegacyAudioClickListener(Audio63636 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		activity.showingTrackInfo = false;
	}
	
	final Audio63636 activity;
}
