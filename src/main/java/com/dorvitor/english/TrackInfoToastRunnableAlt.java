/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string; no track-info
 * fields or task references change.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class TrackInfoToastRunnableAlt implements Runnable 
{
	final Audio63478 audio;
	
	TrackInfoToastRunnableAlt(Audio63478 aA)
	{
		audio = aA;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
		
}
