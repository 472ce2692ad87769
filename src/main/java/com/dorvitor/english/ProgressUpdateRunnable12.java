/*
 * Updates the seek bar and the elapsed time text from the playback service's position. It posts
 * progressUpdater again one second later only while the service is playing, so the cycle ends when
 * playback stops.
 */
package com.dorvitor.english;

final class ProgressUpdateRunnable12 implements Runnable
{
	final Audio63679 playerActivity;

	ProgressUpdateRunnable12(Audio63679 playerActivity)
		{
		super();
		this.playerActivity = playerActivity;
		}

	@Override
	public void run()
		{
		if (this.playerActivity.playerService != null)
			{
			if (this.playerActivity.seekBar != null)
				{
				int position = this.playerActivity.playerService.getPosition();

				// A position of -1 shows 0:00 instead of a formatted time.
				if (position != -1)
					{
					this.playerActivity.seekBar.setProgress(position);
					this.playerActivity.setCurrentTime(TimeFormatter.format(position));
					}
				else
					{
					this.playerActivity.seekBar.setProgress(position);
					this.playerActivity.setCurrentTime("0:00");
					}

				if (this.playerActivity.playerService.isPlaying())
					{
					this.playerActivity.seekBar.postDelayed(this.playerActivity.progressUpdater, 1000L);
					}
				}
			else
				{
				// Without a seek bar, the activity's playback state is refreshed instead, and
				// nothing is reposted.
				Audio63679.refreshPlaybackState();
				}
			}
		}

	}
