/*
 * Updates the Audio63483 seek bar and time text from the playback position and reposts itself
 * every second while the service is playing.
 */
package com.dorvitor.english;

final class ProgressUpdater18 implements Runnable {
   final Audio63483 audio;

   ProgressUpdater18(Audio63483 audio) {
      this.audio = audio;
   }

   public final void run() {
      if(this.audio.audioService != null) {
         if(this.audio.seekBar != null) {
            int pos = this.audio.audioService.getPosition();
            // A position of -1 still goes to the seek bar, but the text shows "0:00" instead of a
            // formatted time.
            if(pos != -1) {
               this.audio.seekBar.setProgress(pos);
               this.audio.setCurrentTimeText(TimeFormatter.format(pos));
            } else {
               this.audio.seekBar.setProgress(pos);
               this.audio.setCurrentTimeText("0:00");
            }

            if(this.audio.audioService.isPlaying()) {
               this.audio.seekBar.postDelayed(this.audio.positionUpdater, 1000L);
            }
         } else {
         }
      }

   }
}
