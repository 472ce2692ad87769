/*
 * Copies the service's playback position into the seek bar and time label. While the service
 * reports playing, it posts audio.progressRunnable again after 1000 ms, so the refresh loops each
 * second until playback stops.
 */
package com.dorvitor.english;

final class ProgressUpdaterAlt4 implements Runnable 
{
	final Audio63478 audio;
	
	ProgressUpdaterAlt4(Audio63478 aA)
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
					audio.setCurrentTime(TimeFormatter.format(progress));
				}else
				{
					// A position of -1 still goes to the seek bar, but the label shows 0:00.
					audio.seekBar.setProgress(progress);
					audio.setCurrentTime("0:00");					
				}
				if(audio.audioService.isPlaying())
					audio.seekBar.postDelayed(audio.progressRunnable, 1000);
			}
		}
	}
		
}
