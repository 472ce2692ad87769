/*
 * Removes the loading dialog and shows a long toast reporting that the track info could not be
 * obtained; activity state is left unchanged.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class UnableToGetTrackInfoTaskAlt implements Runnable
{
	final Audio63681 audio;
	
	UnableToGetTrackInfoTaskAlt(Audio63681 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// show status
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
