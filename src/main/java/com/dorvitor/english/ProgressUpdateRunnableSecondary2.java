/*
 * Keeps the seek bar and current time in step with playerService's position; while the service
 * plays, it posts the activity's progressUpdater one second later. Nothing happens when the
 * service or the seek bar is null.
 */
package com.dorvitor.english;

final class ProgressUpdateRunnableSecondary2 implements Runnable {
    final Audio63475 activity;

    ProgressUpdateRunnableSecondary2(Audio63475 activity) {
        this.activity = activity;
    }

    public final void run() {
        if (this.activity.playerService != null) {
            if (this.activity.seekBar != null) {
                int progress = this.activity.playerService.getPosition();
                // A position of -1 still goes to the bar, but the label shows 0:00 instead of a
                // formatted time.
                if (progress != -1) {
                    this.activity.seekBar.setProgress(progress);
                    this.activity.setCurrentTime(TimeFormatter.format(progress));
                } else {
                    this.activity.seekBar.setProgress(progress);
                    this.activity.setCurrentTime("0:00");
                }
                if (this.activity.playerService.isPlaying()) {
                    this.activity.seekBar.postDelayed(this.activity.progressUpdater, 1000);
                }
            } else {
            }
        }
    }
}
