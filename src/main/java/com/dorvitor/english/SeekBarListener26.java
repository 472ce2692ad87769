/*
 * Reacts to seek bar drags on an Audio63483 screen; touch start and stop do nothing.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class SeekBarListener26 implements SeekBar.OnSeekBarChangeListener {
   final Audio63483 audio;

   SeekBarListener26(Audio63483 audio) {
      this.audio = audio;
   }

   public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // Only user changes count; a drag always updates the time text but seeks the service only
      // while this screen's playlist plays.
      if(fromUser && this.audio.audioService != null) {
         if(this.audio.isPlayingThisPlaylist()) {
            this.audio.audioService.seekTo(progress);
         }

         this.audio.setCurrentTimeText(TimeFormatter.format(progress));
      }

   }

   public final void onStartTrackingTouch(SeekBar seekBar) {}

   public final void onStopTrackingTouch(SeekBar seekBar) {}
}
