/*
 * Runnable that copies the audio service's position to the seek bar and the current-time text,
 * then reposts itself every 1000 ms while the service is playing. It does nothing when
 * audioService is null.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class ProgressUpdater8 implements Runnable {
   final Audio63656 activity;
   
   ProgressUpdater8(Audio63656 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      if (this.activity.audioService != null) {
         if (this.activity.seekBar != null) {
            int position = this.activity.audioService.getPosition();
            if (position != -1) {
               this.activity.seekBar.setProgress(position);
               CharSequence timeText = TimeFormatter.format(position);
               Audio63656.setCurrentTimeText(this.activity, timeText);
            } else {
               // setProgress is given -1 as is; ProgressBar clamps it to 0, which agrees with the
               // 0:00 text set next.
               this.activity.seekBar.setProgress(position);
               CharSequence zeroText = "0:00";
               Audio63656.setCurrentTimeText(this.activity, zeroText);
            }

            if (this.activity.audioService.isPlaying()) {
               SeekBar bar = this.activity.seekBar;
               // The field progressUpdater is what gets reposted, not this instance. Once
               // isPlaying returns false nothing reposts it and the updates stop.
               Runnable updater = this.activity.progressUpdater;
               long delay = 1000L;
               bar.postDelayed(updater, delay);
            }
         } else {
            // With no seek bar, isLoggingEnabled is called instead.
            Audio63656.isLoggingEnabled();
         }
      }

   }
}
