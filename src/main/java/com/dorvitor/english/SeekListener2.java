/*
 * Handles only user drags on the seek bar. When a service is present, the timer text follows the
 * new progress, and the service seeks to that point only while playback is active.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class SeekListener2 implements SeekBar.OnSeekBarChangeListener {

  final AudioScreen player;

  SeekListener2(AudioScreen player) {
    this.player = player;
  }

  @Override
  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    if (fromUser) {
      if (player.service != null) {
        // If playback is inactive, the timer still tracks the thumb but the service position is
        // left unchanged.
        if (player.isPlaybackActive()) {
          player.service.seekTo(progress);
        }
        player.setTimerText(AudioScreen.formatTime(progress));
      }
    }
  }

  @Override
  public final void onStartTrackingTouch(SeekBar seekBar) {
    // We don't care, just want progress events
  }

  @Override
  public final void onStopTrackingTouch(SeekBar seekBar) {
    // We also don't care about these events
  }

}
