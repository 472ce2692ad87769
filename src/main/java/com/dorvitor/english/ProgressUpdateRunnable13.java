/*
 * Periodic UI update that copies the service's playback position to the seek bar and the time
 * label, and reposts itself every second only while the service is playing.
 */
package com.dorvitor.english;

final class ProgressUpdateRunnable13 implements Runnable {
  final Audio63455 activity;

  ProgressUpdateRunnable13(Audio63455 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    if (activity.audioService != null) {
      if (activity.seekBar != null) {
        int pos = activity.audioService.getPosition();
        // A position of -1 shows 0:00 instead of a formatted time.
        if(pos != -1){
          activity.seekBar.setProgress(pos);
          Audio63455.setCurrentTime(activity, Audio63455.formatTime(pos));
        }else{
          activity.seekBar.setProgress(pos);
          Audio63455.setCurrentTime(activity, "0:00");
        }
        if (activity.audioService.isPlaying()) {
          activity.seekBar.postDelayed(activity.progressUpdater, 1000);
        }
      }
      else {
        // Without a seek bar the activity refreshes its service state instead, and no repost is
        // made.
        activity.refreshServiceState();
      }
    }
  }
}
