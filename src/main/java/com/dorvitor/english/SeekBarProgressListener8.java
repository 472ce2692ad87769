/*
 * Turns user drags of the seek bar into playback seeks and time text updates; progress changes
 * made by code, or made before the service is bound, are ignored.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class SeekBarProgressListener8 implements SeekBar.OnSeekBarChangeListener
{
	final Audio63680 audio;
	
	SeekBarProgressListener8(Audio63680 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		if (fromUser && (audio.mAudioService != null))
		{
			// Seeks only while the playlist is playing, but the shown time follows the thumb
			// either way.
			if (audio.isPlaylistPlaying())
			{
				audio.mAudioService.seekTo(progress);
			}
			audio.setCurrentTime(TimeFormatter.format(progress));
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
