/*
 * Handles only user-made seek bar changes: it seeks the service only when this activity's playlist
 * is playing, yet always sets the time label to the dragged position.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class SeekBarProgressListener4 implements SeekBar.OnSeekBarChangeListener
{
	final Audio63666 activity;

	SeekBarProgressListener4(Audio63666 activity)
	{
		this.activity = activity;
	}
	
	public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
	{
		if (fromUser && activity.audioService != null)
		{
			if (activity.isPlayingPlaylist())
			{
				activity.audioService.seekTo(progress);
			}

			activity.setCurrentTimeText(TimeFormatter.format(progress));
		}
	}

	public final void onStartTrackingTouch(final SeekBar seekBar)
	{

	}

	public final void onStopTrackingTouch(final SeekBar seekBar)
	{

	}
}
