/*
 * Sets the seek bar and current-time text from the playback position. While the service still
 * reports playing, activity.seekUpdater is posted on the seek bar one second later. Once playback
 * stops, no further post is made.
 */
package com.dorvitor.english;

final class ProgressUpdateRunnableAlt3 implements Runnable {

    final Audio63496 activity;

    ProgressUpdateRunnableAlt3(Audio63496 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        if (this.activity.audioService != null) {
            if (this.activity.seekBar != null) {
                int position = this.activity.audioService.getPosition();

                if (position != -1) {
                    this.activity.seekBar.setProgress(position);
                    Audio63496.showCurrentTime(this.activity, TimeFormatter.format(position));
                } else {
                    // A position of -1 is still written to the seek bar, but the time text reads
                    // 0:00.
                    this.activity.seekBar.setProgress(position);
                    Audio63496.showCurrentTime(this.activity, "0:00");
                }

                if (this.activity.audioService.isPlaying()) {
                    this.activity.seekBar.postDelayed(this.activity.seekUpdater, 1000);
                }
            } else {
                // With no seek bar, only the logging check runs and nothing is reposted.
                Audio63496.isPositionLoggingEnabled();
            }
        }
    }
}
