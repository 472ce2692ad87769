/*
 * Clears the activity's showingTrackInfo flag when the dialog is cancelled, so the track info no
 * longer counts as on screen.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class AudioActivityCancelListener implements DialogInterface.OnCancelListener
{
	AudioActivityCancelListener(Audio63637 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onCancel(DialogInterface dialog)
	{
		activity.showingTrackInfo = false;
	}
	
	final Audio63637 activity;
}
