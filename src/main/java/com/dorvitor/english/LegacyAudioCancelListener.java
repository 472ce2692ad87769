/*
 * A dialog cancel resets the activity's showingTrackInfo flag, marking the track info as no longer
 * shown.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class LegacyAudioCancelListener implements DialogInterface.OnCancelListener
{
	LegacyAudioCancelListener(Audio63636 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onCancel(DialogInterface dialog)
	{
		activity.showingTrackInfo = false;
	}
	
	final Audio63636 activity;
}
