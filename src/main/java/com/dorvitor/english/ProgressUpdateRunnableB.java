/*
 * Copies the player's position into the seek bar and time label, then reposts progressRunnable
 * every 1000 ms while playback continues.
 */
package com.dorvitor.english;

final class ProgressUpdateRunnableB implements Runnable {
  final Audio63639 activity;

  ProgressUpdateRunnableB(Audio63639 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    // With no player service bound, nothing is read and nothing is rescheduled.
    if (activity.audioService == null) {
      return;
    }

    if (activity.seekBar == null) {
      activity.updateState();
      return;
    }

    int position = activity.audioService.getPosition();

    // A position of -1 still reaches setProgress, but the label shows "0:00".
    if (position != -1) {
      activity.seekBar.setProgress(position);
      activity.setCurrentTimeText(TimeFormatter.format(position));
    } else {
      activity.seekBar.setProgress(position);
      activity.setCurrentTimeText("0:00");
    }

    // While playing, keeps updating
    if (activity.audioService.isPlaying()) {
      // Paused or stopped playback ends the chain until something posts it again.
      activity.seekBar.postDelayed(activity.progressRunnable, 1000L);
    }
  }
}
