/*
 * Handles only user drags of the seek bar. When an audio service is present it updates the time
 * label, and it seeks the service only while a playlist is playing.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class Audio63670SeekListener implements SeekBar.OnSeekBarChangeListener 
{
	final Audio63670 owner;
	
	Audio63670SeekListener(Audio63670 owner)
	{
		this.owner = owner;
	}
	
	public final void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) 
	{
		if (fromUser)
		{
	    	if (owner.audioService != null)
	    	{
	    		if (owner.isPlayingPlaylist())
	    		{
	    			owner.audioService.seekTo(progress);
	    		}
	    		owner.showCurrentTime(TimeFormatter.format(progress));
			}
		}
	}
	/**
	 * Touch start and stop need no handling, since all the work happens in onProgressChanged.
	 */
	public final void onStartTrackingTouch(SeekBar seekBar) { }
	public final void onStopTrackingTouch(SeekBar seekBar) { }
}
