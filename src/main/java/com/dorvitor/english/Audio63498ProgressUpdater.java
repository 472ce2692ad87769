/*
 * Each run reads the service position once, shows it on the seek bar and as text through
 * showCurrentTime, and reposts the activity's progressRunnable after one second while playing.
 */
package com.dorvitor.english;

// Updates the current time position of the loaded track on the seek bar.
final class Audio63498ProgressUpdater implements Runnable {

    final Audio63498 activity;

    Audio63498ProgressUpdater(final Audio63498 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {

        if (activity.audioService != null) {

            // With no seek bar, the run does nothing and posts no follow-up.
            if (activity.seekBar != null) {
                final int seekPos = activity.audioService.getPosition();

                // A position of -1 shows 0:00 in place of a formatted time.
                if (seekPos != -1) {
                    activity.seekBar.setProgress(seekPos);
                    Audio63498.showCurrentTime(activity, Audio63498.formatTime(seekPos));
                } else {
                    activity.seekBar.setProgress(seekPos);
                    Audio63498.showCurrentTime(activity, "0:00");
                }

                if (activity.audioService.isPlaying()) {
                    activity.seekBar.postDelayed(activity.progressRunnable, 1000);
                }
            }

        }
    }

}
