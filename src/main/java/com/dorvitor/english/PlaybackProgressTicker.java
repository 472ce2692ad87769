/*
 * Refreshes Audio63627's seek bar and elapsed-time text from the playback service's position and,
 * while the service is playing, reposts the activity's progressRunnable every second.
 */
package com.dorvitor.english;

final class PlaybackProgressTicker implements Runnable {
    final Audio63627 activity;

    PlaybackProgressTicker(Audio63627 audio63627) {
        this.activity = audio63627;
    }

    @Override
    public final void run() {
        if (this.activity.audioService != null) {
            if (this.activity.seekBar != null) {
                int intPosition = this.activity.audioService.getPosition();
                // A position of -1 is still passed to the seek bar, but the label shows 0:00
                // instead of a formatted time.
                if (intPosition != -1) {
                    this.activity.seekBar.setProgress(intPosition);
                    this.activity.setTimeCurrent(TimeFormatter.format(intPosition));
                } else {
                    this.activity.seekBar.setProgress(intPosition);
                    this.activity.setTimeCurrent("0:00");
                }
                // When the service is not playing, the chain of posts ends here and the last
                // position stays on screen.
                if (this.activity.audioService.isPlaying()) {
                    this.activity.seekBar.postDelayed(this.activity.progressRunnable, 1000);
                    return;
                }
                return;
            }
            Audio63627.isStartupFlag();
        }
    }
}
