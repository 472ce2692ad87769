/*
 * Refreshes the seek bar and time label from the player's position and reschedules itself every
 * 1000 ms while playing.
 */
package com.dorvitor.english;

final class ProgressUpdateRunnable6 implements Runnable
{
    final Audio63638 activity;

    ProgressUpdateRunnable6(Audio63638 paramActivity)
    {
        activity = paramActivity;
    }

    public final void run()
    {
        if (activity.audioService != null)
        {
            if (activity.seekBar != null)
            {
                int i = activity.audioService.getPosition();
                // A position of -1 still goes to setProgress, but the label reads "0:00" instead
                // of a formatted time.
                if (i != -1)
                {
                    activity.seekBar.setProgress(i);
                    activity.setCurrentTime(TimeFormatter.format(i));
                }
                else
                {
                    activity.seekBar.setProgress(i);
                    activity.setCurrentTime("0:00");
                }
                // Rescheduling only while playing means the updates stop once playback pauses or
                // stops.
                if (activity.audioService.isPlaying())
                    activity.seekBar.postDelayed(activity.seekRunnable, 1000L);
            }
            else
            {
                // Without a seek bar, updateState is called instead.
                activity.updateState();
            }
        }
    }
}
