/*
 * Copies the audio service's position into the seek bar and time label. While playback goes on, it
 * posts the activity's progressUpdater again one second later, so the refresh repeats. A position
 * of -1 shows "0:00", a null seek bar calls showRefreshProgress instead, and a null service does
 * nothing.
 */
package com.dorvitor.english;

final class ProgressUpdater13 implements Runnable {

    final Audio63458 activity;

    ProgressUpdater13(Audio63458 activity) {
        this.activity = activity;
    }

    public final void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                int position = activity.audioService.getPosition();

                if (position != -1) {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTimeText(Audio63458.formatTime(position));
                } else {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTimeText("0:00");
                }

                if (activity.audioService.isPlaying()) {
                    activity.seekBar.postDelayed(activity.progressUpdater, 1000);
                }
            } else {
                activity.showRefreshProgress();
            }
        }
    }
}
