/*
 * Updates the seek bar and time label from the audio service's position. While playback continues,
 * it posts the activity's progressUpdater again after one second, so the refresh repeats. A
 * position of -1 shows "0:00", a null seek bar calls showRefreshProgress instead, and a null
 * service skips everything.
 */
package com.dorvitor.english;

final class SecondProgressUpdater2 implements Runnable {

    final Audio63459 activity;

    SecondProgressUpdater2(Audio63459 activity) {
        this.activity = activity;
    }

    public final void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                int position = activity.audioService.getPosition();

                if (position != -1) {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTimeText(Audio63459.formatTime(position));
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
