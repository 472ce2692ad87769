/*
 * On the Audio63489 activity, removes dialog 3 and then shows unable_to_get_track_info as a long
 * toast.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class TrackInfoToastRunnable6
	implements Runnable
{
	final Audio63489 activity;

	TrackInfoToastRunnable6(Audio63489 paramAudio)
	{
		activity = paramAudio;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
