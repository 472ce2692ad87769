/*
 * Each run writes the current playback position to the seek bar and a formatted label, showing
 * 0:00 when the position is -1. It schedules itself again in 1000 ms only while playing.
 */
package com.dorvitor.english;

final class SecondaryProgressUpdater implements Runnable
{
	final Audio63667 activity;

	SecondaryProgressUpdater(Audio63667 activity)
	{
		this.activity = activity;
	}

	public final void run()
	{
		if (activity.audioService != null)
		{
			if (activity.seekBar != null)
			{
				final int pos = activity.audioService.getPosition();

				if (pos != -1)
				{
					activity.seekBar.setProgress(pos);
					activity.setCurrentTimeText(TimeFormatter.format(pos));
				}
				else
				{
					activity.seekBar.setProgress(pos);
					activity.setCurrentTimeText("0:00");
				}
	
				if (activity.audioService.isPlaying())
				{
					activity.seekBar.postDelayed(activity.progressUpdater, 1000);
				}
			}
			else
			{
			}
		}
	}
}
