/*
 * Turns a user's drag of the seek bar into a player seek and shows the dragged position as the
 * current time.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class PlaybackSeekListener2 implements SeekBar.OnSeekBarChangeListener {
   final Audio63475 audio;

   PlaybackSeekListener2(Audio63475 audio) {
      this.audio = audio;
   }

   @Override
   public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // Progress set from code, or any drag while playerService is null, changes nothing.
      if(fromUser && this.audio.playerService != null) {
         // Seeks only while isPlayingPlaylist holds, but the time label below updates either way.
         if(this.audio.isPlayingPlaylist()) {
            this.audio.playerService.seekTo(progress);
         }

         this.audio.setCurrentTime(TimeFormatter.format(progress));
      }

   }

   @Override
   public final void onStartTrackingTouch(SeekBar seekBar) {
   }

   @Override
   public final void onStopTrackingTouch(SeekBar seekBar) {
   }
}
