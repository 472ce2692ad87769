/*
 * Updates the seek bar and time label from the service's playback position. It reposts
 * seekBarUpdater after 1000 ms while playback continues, so the loop ends by itself once playback
 * stops. A null seekBar hands off to updateSeekBar instead.
 */
package com.dorvitor.english;

final class ProgressUpdateRunnable2 implements Runnable {

    final Audio63502 activity;

    ProgressUpdateRunnable2(Audio63502 ma) {
        activity = ma;
    }

    @Override
    public final void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                int position = activity.audioService.getPosition();
                if (position != -1) {
                    activity.seekBar.setProgress(position);
                    Audio63502.setCurrentTime(activity, Audio63502.formatTime(position));
                } else {
                    // A position of -1 is still passed to setProgress, but the label shows "0:00"
                    // rather than a formatted -1.
                    activity.seekBar.setProgress(position);
                    Audio63502.setCurrentTime(activity, "0:00");
                }
                // If the current track is playing continue updating progress every second.
                if(activity.audioService.isPlaying()) {
                    // This schedules the activity's seekBarUpdater, not necessarily this instance.
                    activity.seekBar.postDelayed(activity.seekBarUpdater, 1000);
                }
            } else {
                activity.updateSeekBar();
            }
        }
    }

}
