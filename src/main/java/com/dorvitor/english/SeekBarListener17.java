/*
 * Seek bar listener that reacts only to user drags while a player service is set. It seeks the
 * service only when the view shows the service's playlist.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class SeekBarListener17 implements SeekBar.OnSeekBarChangeListener {
  final Audio63454 activity;

  SeekBarListener17(Audio63454 activity) {
    this.activity = activity;
  }

  @Override
  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    if (fromUser && activity.audioService != null) {
      if (activity.isCurrentPlaylist()) {
        activity.audioService.seekTo(progress);
      }

      // The label follows the thumb even for another list, so dragging there changes only the
      // display.
      activity.setCurrentTime(TimeFormatter.format(progress));
    }
  }

  @Override
  public final void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public final void onStopTrackingTouch(SeekBar seekBar) {
  }
}
