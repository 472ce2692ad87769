/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class Audio63670TrackInfoError implements Runnable
{
	final Audio63670 owner;
	
	Audio63670TrackInfoError(Audio63670 owner)
	{
		this.owner = owner;
	}
	
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
