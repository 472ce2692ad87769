/*
 * Copies the service's playback position into Audio63661's seek bar and time label, and reposts
 * the activity's progressTicker every 1000 ms while the service is playing.
 */
package com.dorvitor.english;

final class ProgressUpdateTask6 implements Runnable {

    final Audio63661 activity;

    ProgressUpdateTask6(final Audio63661 audio) {
        super();
        this.activity = audio;
    }

    @Override
    public final void run() {
        if (this.activity.service != null) {
            if (this.activity.seekBar != null) {
                final int position = this.activity.service.getPosition();
                // A position of -1 is still given to the seek bar, but the label shows 0:00
                // instead of a formatted -1.
                if (position != -1) {
                    this.activity.seekBar.setProgress(position);
                    this.activity.setCurrentTime(TimeFormatter.format(position));
                } else {
                    this.activity.seekBar.setProgress(position);
                    this.activity.setCurrentTime("0:00");
                }

                // Once isPlaying is false the loop ends; nothing in this task restarts it.
                if (this.activity.service.isPlaying()) {
                    this.activity.seekBar.postDelayed(this.activity.progressTicker,
                        1000L);
                }
            } else {
            }
        }
    }

}
