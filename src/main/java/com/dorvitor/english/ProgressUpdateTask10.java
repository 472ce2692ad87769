/*
 * Copies the audio service's position into the seek bar and the elapsed time text, then schedules
 * seekRunnable again after 1000 ms, but only while the service reports playing.
 */
package com.dorvitor.english;

final class ProgressUpdateTask10 implements Runnable
{
	final Audio63681 audio;
	
	ProgressUpdateTask10(Audio63681 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		if (audio.audioService != null)
		{
			if (audio.seekBar != null)
			{
				final int progress = audio.audioService.getPosition();
				// -1 means no position is available
				if (progress != -1)
				{
					audio.seekBar.setProgress(progress);
					audio.updateTimeDisplay(TimeFormatter.format(progress));
				}
				else
				{
					// A position of -1 is still passed to the seek bar, while the time text shows
					// 0:00.
					audio.seekBar.setProgress(progress);
					audio.updateTimeDisplay("0:00");
				}
				if (audio.audioService.isPlaying())
				{
					audio.seekBar.postDelayed(audio.seekRunnable, 1000);
				}
			}
			else
			{
				// Without a seek bar, the controls are refreshed and nothing is rescheduled.
				Audio63681.refreshControls();
			}
		}
	}
}
