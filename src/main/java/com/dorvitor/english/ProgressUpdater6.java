/*
 * Sets the seek bar and current-time text from the service's position. While playing, it reposts
 * activity.progressRunnable on the seek bar after 1000 ms, so the updates stop once playback
 * stops.
 */
package com.dorvitor.english;

final class ProgressUpdater6 implements Runnable
{
	final Audio63653 activity;
	
	ProgressUpdater6(Audio63653 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		if(activity.audioService != null)
		{
			if(activity.seekBar != null)
			{
				int current;
				if((current = activity.audioService.getPosition()) != -1)
				{
					activity.seekBar.setProgress(current);
					activity.setCurrentTimeText(TimeFormatter.format(current));
				}
				else
				{
					// position unavailable: show the start time
					activity.seekBar.setProgress(current);
					activity.setCurrentTimeText("0:00");
				}
				
				if(activity.audioService.isPlaying())
					activity.seekBar.postDelayed(activity.progressRunnable, 1000);		
			}
			else
			{
				// Without a seek bar, the player views are refreshed instead and nothing is
				// reposted.
				Audio63653.refreshPlayerViews();
			}
		}
	}
}
