/*
 * Runnable that copies the audio service's position to the seek bar and the current-time text,
 * then reposts itself every 1000 ms for as long as the service reports playing. It does nothing
 * while audioService is null.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class ProgressUpdater22 implements Runnable {
   final Audio63657 activity;


   ProgressUpdater22(Audio63657 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      if(this.activity.audioService != null) {
         if(this.activity.seekBar != null) {
            int position = this.activity.audioService.getPosition();
            if(position != -1) {
               this.activity.seekBar.setProgress(position);
               CharSequence timeText = TimeFormatter.format(position);
               Audio63657.setCurrentTimeText(this.activity, timeText);
            } else {
               // A position of -1 goes to setProgress unchanged, and ProgressBar clamps it to 0,
               // so the bar matches the 0:00 text.
               this.activity.seekBar.setProgress(position);
               CharSequence zeroText = "0:00";
               Audio63657.setCurrentTimeText(this.activity, zeroText);
            }

            if(this.activity.audioService.isPlaying()) {
               SeekBar bar = this.activity.seekBar;
               // The progressUpdater field is posted rather than this, so the repeat runs whatever
               // that field holds. When isPlaying is false no repost happens and the chain stops.
               Runnable updater = this.activity.progressUpdater;
               long delay = 1000L;
               bar.postDelayed(updater, delay);
            }
         } else {
            // With no seek bar, isLoggingEnabled is called instead.
            Audio63657.isLoggingEnabled();
         }
      }

   }
}
