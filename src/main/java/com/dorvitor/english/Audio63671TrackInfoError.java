/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class Audio63671TrackInfoError implements Runnable
{
	final Audio63671 owner;
	
	Audio63671TrackInfoError(Audio63671 owner)
	{
		this.owner = owner;
	}
	
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
