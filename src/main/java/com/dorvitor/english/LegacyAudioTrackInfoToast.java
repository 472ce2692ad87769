/*
 * Removes dialog 3 and shows a long toast that the track info is unavailable. The activity's track
 * info fields stay as they were.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class LegacyAudioTrackInfoToast implements Runnable
{
	LegacyAudioTrackInfoToast(Audio63636 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void run()
	{
		activity.removeDialog(3);
		
		Toast.makeText(activity, R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG).show();
	}
	
	final Audio63636 activity;
}
