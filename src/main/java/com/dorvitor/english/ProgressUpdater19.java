/*
 * Updates Audio63488's seek bar and current-time label from the playback position. It then reposts
 * activity.seekRunnable after one second while the service is playing.
 */
package com.dorvitor.english;

final class ProgressUpdater19 implements Runnable {

    ProgressUpdater19(Audio63488 audio63488) {
        super();
        activity = audio63488;
    }

    @Override
  public final void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                int i = activity.audioService.getPosition();
                // A position of -1 still reaches setProgress, but the label shows "0:00" instead
                // of a formatted -1.
                if (i != -1) {
                    activity.seekBar.setProgress(i);
                    activity.setTimeCurrent(TimeFormatter.format(i));
                } else {
                    activity.seekBar.setProgress(i);
                    activity.setTimeCurrent("0:00");
                }
                // Once playback stops nothing is reposted, so updates end until something posts
                // the runnable again.
                if (activity.audioService.isPlaying()) {
                    activity.seekBar.postDelayed(activity.seekRunnable, 1000L);
                }
            } else {
            }
        }
    }

    final Audio63488 activity;
}
