/*
 * Passes the user's drags on a seek bar to the bound audio service and to the current-time label.
 * Changes made by code have flag false and are skipped.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class AudioSeekBarListenerAlt implements android.widget.SeekBar.OnSeekBarChangeListener 
{
	final Audio63478 audio;
	
	AudioSeekBarListenerAlt(Audio63478 aA)
	{
		audio = aA;
	}
	
	@Override
	public final void onProgressChanged(SeekBar seekbar, int i, boolean flag)
	{
		if(flag && audio.audioService != null)
		{
			// The service only seeks when a playlist is active, but setCurrentTime follows the
			// drag either way.
			if(audio.isPlaylistActive())
				audio.audioService.seekTo(i);
			audio.setCurrentTime(TimeFormatter.format(i));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekbar)
	{
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekbar)
	{
	}
}
