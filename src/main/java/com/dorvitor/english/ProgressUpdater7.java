/*
 * Copies the service's playback position into the progress bar and timer text. While the service
 * reports playing, it posts player.progressUpdater on the bar to run again in 1000 ms.
 */
package com.dorvitor.english;

final class ProgressUpdater7 implements Runnable {

  final AudioScreen player;

  ProgressUpdater7(AudioScreen player) {
    this.player = player;
  }

  @Override
  public final void run() {
    if (player.service != null) {
      if (player.progressBar != null) {
        int position = player.service.getPosition();
        if (position != -1) {
          player.progressBar.setProgress(position);
          player.setTimerText(AudioScreen.formatTime(position));
        }
        else {
          // For -1 the bar still receives -1, but the timer shows 0:00 instead of a formatted
          // time.
          player.progressBar.setProgress(position);
          player.setTimerText("0:00");
        }
        if (player.service.isPlaying()) {
          player.progressBar.postDelayed(player.progressUpdater, 1000L);
        }
      }
      else {
        AudioScreen.getLogTag();
      }
    }
  }

}
