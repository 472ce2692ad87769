/*
 * Copies the playback position into the seek bar and elapsed-time text. While playing, it reposts
 * activity.progressUpdater on the seek bar after 1000 ms, so updates repeat once a second until
 * playback stops.
 */
package com.dorvitor.english;

/**
 * Runnable for progress update in Audio63676.
 * Captures activity reference.
 */
final class ProgressUpdateRunnable11 implements Runnable {
    final Audio63676 activity;
    
    ProgressUpdateRunnable11(Audio63676 act) {
        activity = act;
    }
    
    @Override
    public final void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                int time = activity.audioService.getPosition();
                // A position of -1 is shown as 0:00 instead of being formatted; any other value
                // goes through TimeFormatter.format.
                if (time != -1) {
                    activity.seekBar.setProgress(time);
                    activity.setCurrentTimeText(
                            TimeFormatter.format(time));
                } else {
                    activity.seekBar.setProgress(time);
                    activity.setCurrentTimeText("0:00");
                }
                // The runnable reposts only while playing, so after a pause or stop the updates
                // end until something posts it again.
                if (activity.audioService.isPlaying()) {
                    activity.seekBar.postDelayed(
                            activity.progressUpdater, 1000L);
                }
            } else {
                // Without a seek bar, the runnable does nothing and does not
                // reschedule.
            }
        }
    }
}
