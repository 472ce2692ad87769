/*
 * Copies the service's playback position into the seek bar and time label. While the service
 * reports playing, it posts audio.seekUpdater again after 1000 ms, so the refresh repeats each
 * second until playback stops.
 */
package com.dorvitor.english;

final class ProgressUpdater16 implements Runnable 
{
	final Audio63477 audio;
	
	ProgressUpdater16(Audio63477 aA)
	{
		audio = aA;
	}
	
	@Override
	public final void run()
	{
		if(audio.audioService != null)
		{
			if(audio.seekBar != null)
			{
				int progress = audio.audioService.getPosition();
				if(progress != -1)
				{
					audio.seekBar.setProgress(progress);
					audio.setTimeCurrent(TimeFormatter.format(progress));
				}else
				{
					// A position of -1 still reaches the seek bar, but the label reads 0:00.
					audio.seekBar.setProgress(progress);
					audio.setTimeCurrent("0:00");					
				}
				if(audio.audioService.isPlaying())
					audio.seekBar.postDelayed(audio.seekUpdater, 1000);
			}
		}
	}
		
}
