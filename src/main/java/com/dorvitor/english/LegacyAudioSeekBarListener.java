/*
 * Handles only user-driven seek bar changes, and only while an audio service is present. The
 * service seeks only while the activity is playing its playlist, and the time label always shows
 * the dragged position.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class LegacyAudioSeekBarListener implements SeekBar.OnSeekBarChangeListener
{
	LegacyAudioSeekBarListener(Audio63636 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, 
		boolean fromUser)
	{
		if (fromUser && activity.audioService != null)
		{
			// Without playlist playback, the text still tracks the thumb but no seek reaches the
			// player.
			if (activity.isPlayingPlaylist())
				activity.audioService.seekTo(progress);
			
			String timeText = TimeFormatter.format(progress);
			
			activity.setCurrentTime(timeText);
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		
	}
	
	final Audio63636 activity;
}
