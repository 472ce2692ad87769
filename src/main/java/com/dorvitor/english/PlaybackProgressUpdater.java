/*
 * Polls the playback service for Audio63626: it writes the position into the seek bar and the time
 * label, then schedules progressRunnable again one second later, but only while the service
 * reports that it is playing.
 */
package com.dorvitor.english;

final class PlaybackProgressUpdater implements Runnable {
    final Audio63626 activity;

    PlaybackProgressUpdater(Audio63626 audio63626) {
        this.activity = audio63626;
    }

    @Override
    public final void run() {
        if (this.activity.audioService != null) {
            if (this.activity.seekBar != null) {
                int intPosition = this.activity.audioService.getPosition();
                // A -1 from getPosition sets the seek bar to -1 and shows 0:00 rather than
                // formatting the value.
                if (intPosition != -1) {
                    this.activity.seekBar.setProgress(intPosition);
                    this.activity.setTimeCurrent(TimeFormatter.format(intPosition));
                } else {
                    this.activity.seekBar.setProgress(intPosition);
                    this.activity.setTimeCurrent("0:00");
                }
                if (this.activity.audioService.isPlaying()) {
                    this.activity.seekBar.postDelayed(this.activity.progressRunnable, 1000);
                    return;
                }
                return;
            }
            Audio63626.resetProgress();
        }
    }
}
