/*
 * Reads the player position, shows it on the seek bar and as formatted elapsed time, and reposts
 * itself through the activity's seekBarUpdater every second while the player is playing. Once
 * playback stops, the loop ends until something posts it again.
 */
package com.dorvitor.english;

/** Periodic runnable that updates the seek bar and elapsed-time views. */
final class ProgressUpdateRunnable7 implements Runnable {
    final Audio63658 activity;

    ProgressUpdateRunnable7(Audio63658 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (this.activity.audioService != null) {
            if (this.activity.seekBar != null) {
                int currentPosition = this.activity.audioService.getPosition();
                // A position of -1 is still passed to the seek bar, but the text shows 0:00
                // instead of a formatted -1.
                if (currentPosition != -1) {
                    this.activity.seekBar.setProgress(currentPosition);
                    this.activity.setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    this.activity.seekBar.setProgress(currentPosition);
                    this.activity.setCurrentTime("0:00");
                }

                if (this.activity.audioService.isPlaying()) {
                    this.activity.seekBar.postDelayed(this.activity.seekBarUpdater, 1000L);
                }
            } else {
                    }
        }
    }
}
