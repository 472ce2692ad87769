/*
 * Applies user moves of the seek bar to playback and the time display; progress set by code, or
 * set while audioService is null, does nothing.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class SeekBarProgressListenerAlt2 implements SeekBar.OnSeekBarChangeListener
{
	final Audio63681 audio;
	
	SeekBarProgressListenerAlt2(Audio63681 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		if (fromUser && (audio.audioService != null))
		{
			// A seek happens only while the playlist is playing, yet the time text still follows
			// the thumb.
			if (audio.isPlaylistPlaying())
			{
				audio.audioService.seekTo(progress);
			}
			audio.updateTimeDisplay(TimeFormatter.format(progress));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar)
	{
	}
}
