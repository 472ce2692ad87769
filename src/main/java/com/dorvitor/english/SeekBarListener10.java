/*
 * Seek bar listener that reacts only to user drags, and only while audioService is set. It seeks
 * the service only when isPlayingThisPlaylist returns true, and it always updates the current-time
 * text.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class SeekBarListener10 implements SeekBar.OnSeekBarChangeListener {
   final Audio63656 activity;
   
   SeekBarListener10(Audio63656 activity) {
      this.activity = activity;
   }

   @Override
   public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
      if (fromUser && this.activity.audioService != null) {
         // When another playlist is playing, a drag moves just the bar and the shown time; the
         // playback position is not changed.
         if (this.activity.isPlayingThisPlaylist()) {
            this.activity.audioService.seekTo(progress);
         }

         CharSequence timeText = TimeFormatter.format(progress);
         Audio63656.setCurrentTimeText(this.activity, timeText);
      }

   }

   @Override
   public final void onStartTrackingTouch(SeekBar bar) {}

   @Override
   public final void onStopTrackingTouch(SeekBar bar) {}
}
