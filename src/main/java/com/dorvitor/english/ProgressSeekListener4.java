/*
 * Applies user drags on Audio63491's seek bar. The time text follows the thumb while a player
 * service is set, and playback seeks only while the activity is playing its playlist.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class ProgressSeekListener4 implements SeekBar.OnSeekBarChangeListener
{
	final Audio63491 activity;

	ProgressSeekListener4(Audio63491 a_)
	{
		super();
		activity = a_;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Progress set from code has fromUser false and is ignored here.
		if(fromUser && activity.audioService != null)
		{
			if(activity.isPlayingPlaylist())
				activity.audioService.seekTo(progress);
			activity.setCurrentTime(TimeFormatter.format(progress));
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
