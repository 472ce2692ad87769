/*
 * Removes dialog 3 and shows a long toast saying the track info could not be loaded.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class TrackInfoErrorToast4 implements Runnable
{
	final Audio63666 activity;

	TrackInfoErrorToast4(Audio63666 activity)
	{
		this.activity = activity;
	}

	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
