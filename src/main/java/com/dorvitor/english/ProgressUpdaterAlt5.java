/*
 * One-second progress loop for Audio63489, using progressRunnable and Audio63489.formatTime. When
 * there is no seek bar yet, it calls updateProgressUi instead.
 */
package com.dorvitor.english;

final class ProgressUpdaterAlt5 implements Runnable {

    ProgressUpdaterAlt5(Audio63489 audio63489) {
        super();
        activity = audio63489;
    }

    @Override
  public final void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                int i = activity.audioService.getPosition();
                // -1 is passed to the seek bar unchanged, while the label falls back to "0:00".
                if (i != -1) {
                    activity.seekBar.setProgress(i);
                    activity.setCurrentTimeText(Audio63489.formatTime(i));
                } else {
                    activity.seekBar.setProgress(i);
                    activity.setCurrentTimeText("0:00");
                }
                // When playback is not running, the self-reposting chain stops here.
                if (activity.audioService.isPlaying()) {
                    activity.seekBar.postDelayed(activity.progressRunnable, 1000L);
                }
            } else {
                activity.updateProgressUi();
            }
        }
    }

    final Audio63489 activity;
}
