/*
 * Copies the player's position into the seek bar and time label, then reposts
 * activity.progressRunnable on the seek bar after 1000 ms while the service is playing. Once
 * playback stops the chain ends on its own, and nothing runs without both a service and a seek
 * bar.
 */
package com.dorvitor.english;

final class ProgressUpdateRunnable20
    implements Runnable
{
    final Audio63490 activity;

    ProgressUpdateRunnable20(Audio63490 paramAudio)
    {
        activity = paramAudio;
    }

    @Override
    public final void run()
    {
        if (activity.audioService != null)
            if (activity.seekBar != null)
            {
                int i = activity.audioService.getPosition();
                // -1 means the service has no position.
                if (i != -1)
                {
                    activity.seekBar.setProgress(i);
                    activity.setCurrentTimeText(TimeFormatter.format(i));
                }
                else
                {
					activity.seekBar.setProgress(i); // reset slider
					activity.setCurrentTimeText("0:00"); // reset time text
				}
                // The loop continues only while progressRunnable refers to a runnable like this
                // one.
                if (activity.audioService.isPlaying())
                    activity.seekBar.postDelayed(activity.progressRunnable, 1000L);
			}
            else
            {
            }
	}
}
