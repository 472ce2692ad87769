package com.dorvitor.english;

import android.widget.SeekBar;

final class LegacyAudioSeekBarListener implements SeekBar.OnSeekBarChangeListener
{
	LegacyAudioSeekBarListener(AudioPlayerActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, 
		boolean fromUser)
	{
		// Only changes made by the user act; programmatic progress updates are ignored. The time
		// label follows the drag, but a seek is sent only while a playlist is playing.
		if (fromUser && activity.audioService != null)
		{
			if (activity.isPlayingPlaylist())
				activity.audioService.seekTo(progress);
			
			String timeText = AudioPlayerActivity.access$3000(progress);
			
			AudioPlayerActivity.access$5600(activity, timeText);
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
	
	final AudioPlayerActivity activity;
}
