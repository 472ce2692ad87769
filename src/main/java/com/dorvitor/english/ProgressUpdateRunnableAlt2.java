package com.dorvitor.english;

final class ProgressUpdateRunnableAlt2 implements Runnable
{
	final SoundPickerActivity playerActivity;

	ProgressUpdateRunnableAlt2(SoundPickerActivity playerActivity)
		{
		super();
		this.playerActivity = playerActivity;
		}

	@Override
	public void run()
		{
		if (this.playerActivity.audioService != null)
			{
			if (this.playerActivity.seekBar != null)
				{
				int position = this.playerActivity.audioService.getPosition();

				// -1 means no position. The bar still receives -1, but the label shows 0:00.
				if (position != -1)
					{
					this.playerActivity.seekBar.setProgress(position);
					SoundPickerActivity.setCurrentTime(this.playerActivity, SoundPickerActivity.formatTime(position));
					}
				else
					{
					this.playerActivity.seekBar.setProgress(position);
					SoundPickerActivity.setCurrentTime(this.playerActivity, "0:00");
					}

				// Reschedules itself every second only while playing. After a pause the loop stops
				// until it is posted again.
				if (this.playerActivity.audioService.isPlaying())
					{
					this.playerActivity.seekBar.postDelayed(this.playerActivity.positionUpdater, 1000L);
					}
				}
			else
				{
				// With no seek bar yet, only the playback state is refreshed.
				SoundPickerActivity.refreshPlaybackState();
				}
			}
		}

	}
