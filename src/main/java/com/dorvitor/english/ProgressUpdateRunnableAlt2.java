/*
 * Copies the playback service's position to Audio63680's seek bar and current time text. It
 * reposts mPositionUpdater after 1000 ms only while the service reports playing, so updates stop
 * once playback does.
 */
package com.dorvitor.english;

final class ProgressUpdateRunnableAlt2 implements Runnable
{
	final Audio63680 playerActivity;

	ProgressUpdateRunnableAlt2(Audio63680 playerActivity)
		{
		super();
		this.playerActivity = playerActivity;
		}

	@Override
	public void run()
		{
		if (this.playerActivity.mAudioService != null)
			{
			// Without a seek bar nothing is updated and nothing is reposted, which ends the cycle.
			if (this.playerActivity.mSeekBar != null)
				{
				// A position of -1 is shown as 0:00 and not formatted.
				int position = this.playerActivity.mAudioService.getPosition();

				if (position != -1)
					{
					this.playerActivity.mSeekBar.setProgress(position);
					this.playerActivity.setCurrentTime(TimeFormatter.format(position));
					}
				else
					{
					this.playerActivity.mSeekBar.setProgress(position);
					this.playerActivity.setCurrentTime("0:00");
					}

				if (this.playerActivity.mAudioService.isPlaying())
					{
					this.playerActivity.mSeekBar.postDelayed(this.playerActivity.mPositionUpdater, 1000L);
					}
				}
			else
				{
				}
			}
		}

	}
