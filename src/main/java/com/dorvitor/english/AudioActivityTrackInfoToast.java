/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained. No track
 * info fields change.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class AudioActivityTrackInfoToast implements Runnable
{
	AudioActivityTrackInfoToast(Audio63637 activity)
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
	
	final Audio63637 activity;
}
