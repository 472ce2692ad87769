/*
 * Copies the player service's position into the seek bar and current-time label, then reposts
 * audio.progressUpdater after 1000 ms while playback continues. With no service or no seek bar it
 * does nothing.
 */
package com.dorvitor.english;

final class ProgressUpdater12 implements Runnable {
    final Audio63678 audio;

    ProgressUpdater12(Audio63678 audio63678) {
        this.audio = audio63678;
    }

    @Override
    public final void run() {
        if (this.audio.playerService != null) {
            if (this.audio.seekBar != null) {
                int pos = this.audio.playerService.getPosition();
                // A position of -1 is passed to the seek bar as is, while the label shows "0:00"
                // rather than a formatted time.
                if (pos != -1) {
                    this.audio.seekBar.setProgress(pos);
                    this.audio.setCurrentTime(TimeFormatter.format(pos));
                } else {
                    this.audio.seekBar.setProgress(pos);
                    this.audio.setCurrentTime("0:00");
                }
                if (this.audio.playerService.isPlaying()) {
                    this.audio.seekBar.postDelayed(this.audio.progressUpdater, 1000);
                }
            } else {
            }
        }
    }
}
