/*
 * Copies the player position into the seek bar and the current time text, and keeps updating once
 * a second while playback continues.
 */
package com.dorvitor.english;

final class ProgressUpdater3 implements Runnable {
    final Audio63635 activity;

    ProgressUpdater3(Audio63635 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                int currPos = activity.audioService.getPosition();
                // A position of -1 is shown as 0:00.
                if (currPos != -1) {
                    activity.seekBar.setProgress(currPos);
                    activity.setCurrentTime(TimeFormatter.format(currPos));
                } else {
                    activity.seekBar.setProgress(currPos);
                    activity.setCurrentTime("0:00");
                }
                if (activity.audioService.isPlaying()) {
                    // Reposts progressRunnable one second later only while playing; once playback
                    // stops the chain ends until something posts it again.
                    activity.seekBar.postDelayed(activity.progressRunnable, 1000);
                }
            } else {
                Audio63635.isFirstRun();
            }
        }
    }
}
