/*
 * Copies the audio service's playback position into the activity's seek bar and current-time text.
 * It then reposts the activity's seekUpdater one second later, but only while the service reports
 * playing, so the refresh loop ends when playback stops.
 */
package com.dorvitor.english;

final class AudioActivityProgressRunnable implements Runnable
{
	AudioActivityProgressRunnable(Audio63637 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void run()
	{
		if (activity.audioService != null)
		{
			if (activity.seekBar != null)
			{
				int playerTime = activity.audioService.getPosition();
				
				// A position of -1 still goes to the bar unchanged, but the text reads 0:00
				// instead of a formatted -1.
				if (playerTime != -1)
				{
					activity.seekBar.setProgress(playerTime);
					
					String timeText = 
						TimeFormatter.format(playerTime);
					
					activity.setCurrentTime(timeText);
				}
				else
				{
					activity.seekBar.setProgress(playerTime);
					activity.setCurrentTime("0:00");
				}
				
				if (activity.audioService.isPlaying())
				{
					activity.seekBar.postDelayed(
						activity.seekUpdater, 1000);
				}
			}
			else
			{
				Audio63637.isLoggingEnabled();
			}
		}
	}
	
	final Audio63637 activity;
}
