/*
 * Handles only user drags on the seek bar. When a service is present, the timer text follows the
 * new progress, and the service seeks to that point only while playback is active.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class SeekListenerAlt implements SeekBar.OnSeekBarChangeListener {

  final Audio63655 player;

  SeekListenerAlt(Audio63655 player) {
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
        player.setTimerText(TimeFormatter.format(progress));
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
