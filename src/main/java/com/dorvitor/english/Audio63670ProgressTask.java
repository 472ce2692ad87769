/*
 * Copies the audio service's position into the seek bar and time label, and reposts itself every
 * 1000 ms while playing. Without a seek bar it calls updateTimeDisplay instead.
 */
package com.dorvitor.english;

final class Audio63670ProgressTask implements Runnable
{
	final Audio63670 owner;
	
	Audio63670ProgressTask(Audio63670 owner)
	{
		this.owner = owner;
	}
	
	public final void run() 
	{ 
		if (owner.audioService != null)
		{
			if(owner.seekBar != null)
			{
				int pos = owner.audioService.getPosition();
				if (pos != -1)
				{

					owner.seekBar.setProgress(pos);
					owner.showCurrentTime(TimeFormatter.format(pos));
				}
				else
				{

					// A position of -1 is still passed to the seek bar, but the label shows 0:00.
					owner.seekBar.setProgress(pos);
					owner.showCurrentTime("0:00");
				}
				if (owner.audioService.isPlaying()) 
				{
					owner.seekBar.postDelayed(owner.progressRunnable, 1000);
				}
			}
			else
			{
				owner.updateTimeDisplay();
			}
		}
	}
}
