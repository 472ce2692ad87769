/*
 * Sets the seek bar and the time text from the player position once, and reposts the activity's
 * seekUpdater one second later while playback continues.
 */
package com.dorvitor.english;

final class ProgressUpdateRunnable17 implements Runnable {
   final Audio63476 audio;

   ProgressUpdateRunnable17(Audio63476 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      if(this.audio.playerService != null) {
         if(this.audio.seekBar != null) {
            int position = this.audio.playerService.getPosition();
            // A position of -1 is still passed to the bar, but the text shows "0:00".
            if(position != -1) {
               this.audio.seekBar.setProgress(position);
               this.audio.setCurrentTime(TimeFormatter.format(position));
            } else {
               this.audio.seekBar.setProgress(position);
               this.audio.setCurrentTime("0:00");
            }

            // When playback stops, or the service or the bar is null, nothing is reposted and the
            // cycle ends.
            if(this.audio.playerService.isPlaying()) {
               this.audio.seekBar.postDelayed(this.audio.seekUpdater, 1000L);
            }
         } else {
         }
      }

   }
}
