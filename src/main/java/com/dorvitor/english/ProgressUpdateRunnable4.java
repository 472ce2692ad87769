/*
 * Copies the service's playback position into the seek bar and the elapsed-time label. While the
 * service is playing, it posts the activity's progressRunnable on the seek bar again after 1000
 * ms.
 */
package com.dorvitor.english;

final class ProgressUpdateRunnable4 implements Runnable {
    final Audio63628 activity;

    ProgressUpdateRunnable4(Audio63628 activity) {
        this.activity = activity;
    }

    public final void run() {
        // With no service, nothing is updated and nothing is reposted.
        if(this.activity.audioService != null) {
            if(this.activity.seekBar != null) {
                int position = this.activity.audioService.getPosition();
                // A position of -1 still goes to the seek bar, but the label shows "0:00" rather
                // than a value from formatTime.
                if(position != -1) {
                    this.activity.seekBar.setProgress(position);
                    Audio63628.showCurrentTime(this.activity, Audio63628.formatTime(position));
                } else {
                    this.activity.seekBar.setProgress(position);
                    Audio63628.showCurrentTime(this.activity, "0:00");
                }

                if(this.activity.audioService.isPlaying()) {
                    // A paused or stopped service ends the chain, so the ticker has to be started
                    // again from elsewhere.
                    this.activity.seekBar.postDelayed(this.activity.progressRunnable, 1000L);
                }
            } else {
                Audio63628.isEnabledFlag();
            }
        }

    }
}
