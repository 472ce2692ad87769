package com.dorvitor.english;

/**
 * Runnable to update progress bar and current time display.
 * 
 * Operations:
 *   1. Get current position from AudioService
 *   2. Update progress bar
 *   3. Display formatted time in currentTimeView
 *   4. Schedule next update in one second if still playing
 * 
 * Handles:
 *   - If progressBar null: refresh state instead
 *   - If position == -1: show 0:00
 */
final class ProgressUpdateRunnable21 implements Runnable {

    final Audio63495 activity;

    ProgressUpdateRunnable21(Audio63495 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        if (this.activity.audioService != null) {
            if (this.activity.progressBar != null) {
                int position = this.activity.audioService.getPosition();

                // -1 means there is no position. The bar still receives the raw value, and the
                // text shows 0:00.
                if (position != -1) {
                    this.activity.progressBar.setProgress(position);
                    Audio63495.showCurrentTime(this.activity, Audio63495.formatTime(position));
                } else {
                    this.activity.progressBar.setProgress(position);
                    Audio63495.showCurrentTime(this.activity, "0:00");
                }

                // seekUpdater is posted again after 1000 ms only while playing. Once playback
                // stops the chain ends until something posts it again.
                if (this.activity.audioService.isPlaying()) {
                    this.activity.progressBar.postDelayed(this.activity.seekUpdater, 1000);
                }
            } else {
                // With no bar, state is refreshed and nothing is rescheduled.
                Audio63495.isPositionLoggingEnabled();
            }
        }
    }
}
