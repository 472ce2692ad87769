/*
 * Handles seek bar moves on an Audio63672 screen: changes made by the user update the time label
 * and seek the service, while changes made from code are ignored.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class SeekBarChangeListener4 implements SeekBar.OnSeekBarChangeListener {
   final Audio63672 audio;

   SeekBarChangeListener4(Audio63672 audio) {
      this.audio = audio;
   }

   @Override
   public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // The fromUser check keeps progress set by the update runnable from seeking the service back
      // onto itself.
      if(fromUser && this.audio.audioService != null) {
         // When isPlaylistPlaying is false the label still follows the thumb, but playback does
         // not move.
         if(this.audio.isPlaylistPlaying()) {
            this.audio.audioService.seekTo(progress);
         }

         Audio63672 target = this.audio;
         String timeText = TimeFormatter.format(progress);
         target.setCurrentTime(timeText);
      }

   }

   /**
    * Start and stop of a touch need no action.
    */
   @Override
   public final void onStartTrackingTouch(SeekBar seekBar) {
   }

   @Override
   public final void onStopTrackingTouch(SeekBar seekBar) {
   }
}
