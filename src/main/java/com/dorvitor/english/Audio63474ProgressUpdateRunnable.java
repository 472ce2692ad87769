/*
 * Refreshes the activity's seek bar and current time text from the audio service's position, and
 * keeps doing so once a second while the service is playing.
 */
package com.dorvitor.english;

final class Audio63474ProgressUpdateRunnable implements Runnable {
    final Audio63474 activity;

    Audio63474ProgressUpdateRunnable(Audio63474 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (this.activity.audioService != null) {
            if (this.activity.seekBar != null) {
                int progress = this.activity.audioService.getPosition();
                // A position of -1 shows 0:00 instead of a formatted time.
                if (progress != -1) {
                    this.activity.seekBar.setProgress(progress);
                    this.activity.setCurrentTimeText(Audio63474.formatTime(progress));
                } else {
                    this.activity.seekBar.setProgress(progress);
                    this.activity.setCurrentTimeText("0:00");
                }
                // Only a playing service reposts, so the once-a-second loop ends when playback
                // stops.
                if (this.activity.audioService.isPlaying()) {
                    this.activity.seekBar.postDelayed(this.activity.progressUpdater, 1000);
                }
            } else {
                this.activity.updateSeekBar();
            }
        }
    }
}
