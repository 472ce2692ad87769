package com.dorvitor.english;

import android.widget.SeekBar;

/**
 * Ensures the playback progress updates when the user scrubs the time slider.
 *
 */
final class SeekBarListener2 implements SeekBar.OnSeekBarChangeListener {

   final Audio63503 activity;

   /**
    * Creates a new {@link SeekBarListener2} instance.
    *
    * @param audioActivity The list activity instance.
    */
   SeekBarListener2(final Audio63503 audioActivity) {
      activity = audioActivity;
   }

   @Override
   public void onProgressChanged(final SeekBar seekBar, final int i, final boolean fromUser) {
      // Only drags by the user count. Progress set by ProgressUpdater arrives with fromUser false
      // and must not seek the player.
      if (fromUser && activity.audioService != null) {
         // The label follows the thumb even while another playlist plays, but seeking only happens
         // for our playlist.
         if (activity.isPlayingPlaylist()) {
            activity.audioService.seekTo(i);
         }

         // update display
         activity.setCurrentTime(Audio63503.getFormattedTime(i));
      }
   }

   @Override
   public void onStartTrackingTouch(final SeekBar seekBar) {
      // unused
   }

   @Override
   public void onStopTrackingTouch(final SeekBar seekBar) {
      // unused
   }
}
