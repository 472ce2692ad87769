/*
 * Applies user seek-bar drags for Audio63488. It seeks the service only when this playlist is the
 * one playing, but updates the time label either way.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class SeekBarProgressListenerAlt4 implements SeekBar.OnSeekBarChangeListener {

    SeekBarProgressListenerAlt4(Audio63488 audio63488) {
        super();
        activity = audio63488;
    }

    @Override
  public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
        // ProgressUpdater19's once-a-second setProgress calls arrive with fromUser false, so they
        // cause no seek.
        if (fromUser && activity.audioService != null) {
            if (activity.isPlayingPlaylist()) {
                activity.audioService.seekTo(progress);
            }
            activity.setTimeCurrent(TimeFormatter.format(progress));
        }
    }

    @Override
  public final void onStartTrackingTouch(SeekBar seekbar) {
    }

    @Override
  public final void onStopTrackingTouch(SeekBar seekbar) {
    }

    final Audio63488 activity;
}
