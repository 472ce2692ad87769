/*
 * Applies seek bar drags to playback.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class PlaybackSeekListener22 implements SeekBar.OnSeekBarChangeListener {
   final Audio63476 audio;

   PlaybackSeekListener22(Audio63476 audio) {
      this.audio = audio;
   }

   @Override
   public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // Only changes made by the user act, and only while a player service is bound; the time
      // label updates even when isPlayingPlaylist is false and no seek is sent.
      if(fromUser && this.audio.playerService != null) {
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
