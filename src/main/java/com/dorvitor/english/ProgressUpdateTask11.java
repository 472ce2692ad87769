/*
 * Moves the seek bar and time label to the audio service's position, then posts the activity's
 * progressRunnable 1000 ms later while playback continues. It does nothing when the service or
 * seek bar is missing.
 */
package com.dorvitor.english;

final class ProgressUpdateTask11 implements Runnable {

    final Audio63464 activity;

    ProgressUpdateTask11(Audio63464 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                final int progress = activity.audioService.getPosition();
                // A position of -1 is still passed to setProgress, but the label shows "0:00"
                // instead of a formatted time.
                if (progress != -1) {
                    activity.seekBar.setProgress(progress);
                    activity.setTimeCurrent(
                        TimeFormatter.format(progress)
                    );
                }
                else {
                    activity.seekBar.setProgress(progress);
                    activity.setTimeCurrent("0:00");
                }
                // Once playback is not playing, no further update is posted.
                if (activity.audioService.isPlaying()) {
                    activity.seekBar.postDelayed(activity.progressRunnable, 1000L);
                }
            }
            else {
                // Without a seek bar there is nothing to update.
            }
        }
    }
}
