package com.dorvitor.english;

/**
 * Refreshes the seek bar and time text from audioService.getPosition().
 */
final class ProgressUpdater20 implements Runnable
{
	final Audio63491 activity;

	ProgressUpdater20(Audio63491 a_)
	{
		super();
		activity = a_;
	}

	@Override
	public final void run()
	{
		if(activity.audioService != null)
		{
			if(activity.seekBar != null)
			{
				final int position = activity.audioService.getPosition();
				// A value of -1 still goes to the seek bar, but the text shows "0:00".
				if(position != -1)
				{
					activity.seekBar.setProgress(position);
					activity.setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					activity.seekBar.setProgress(position);
					activity.setCurrentTime("0:00");
				}
				// Reposts itself every 1000 ms only while isPlaying() is true. Once it is false the
				// loop ends until the runnable is posted again.
				if(activity.audioService.isPlaying())
					activity.seekBar.postDelayed(activity.progressRunnable, 1000);
			}
		}
	}
}
