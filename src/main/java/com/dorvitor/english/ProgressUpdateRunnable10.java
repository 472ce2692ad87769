/*
 * Shows an Audio63672 screen's playback position on its seek bar and time label. While the service
 * is playing, it then reposts the owner's progressUpdater one second later.
 */
package com.dorvitor.english;

final class ProgressUpdateRunnable10 implements Runnable {
   final Audio63672 audio;

   ProgressUpdateRunnable10(Audio63672 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      // With no service or no seek bar nothing is updated and nothing is reposted.
      if(this.audio.audioService != null) {
         if(this.audio.seekBar != null) {
            int position = this.audio.audioService.getPosition();
            // A position of -1 is still passed to setProgress, but the label shows 0:00 instead of
            // formatting -1.
            if(position != -1) {
               this.audio.seekBar.setProgress(position);
               Audio63672 target = this.audio;
               String timeText = TimeFormatter.format(position);
               target.setCurrentTime(timeText);
            } else {
               this.audio.seekBar.setProgress(position);
               this.audio.setCurrentTime("0:00");
            }

            // Once the service stops playing, the chain of one-second posts ends until something
            // posts progressUpdater again.
            if(this.audio.audioService.isPlaying()) {
               this.audio.seekBar.postDelayed(this.audio.progressUpdater, 1000L);
            }
         } else {
         }
      }

   }
}
