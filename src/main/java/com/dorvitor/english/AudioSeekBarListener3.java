/*
 * Passes the user's drags on a seek bar to the bound audio service and to the current-time label.
 * Progress changes set by code have flag false and are ignored.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class AudioSeekBarListener3 implements android.widget.SeekBar.OnSeekBarChangeListener 
{
	final Audio63477 audio;
	
	AudioSeekBarListener3(Audio63477 aA)
	{
		audio = aA;
	}
	
	@Override
	public final void onProgressChanged(SeekBar seekbar, int i, boolean flag)
	{
		if(flag && audio.audioService != null)
		{
			// The service only seeks while a playlist is playing, but the label follows the drag
			// in either case.
			if(audio.isPlayingPlaylist())
				audio.audioService.seekTo(i);
			audio.setTimeCurrent(TimeFormatter.format(i));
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
