/*
 * Turns user drags of a seek bar into seeks on Audio63487's playback service and keeps the time
 * label in step. The touch start and stop callbacks do nothing.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class SeekBarProgressListener11 implements SeekBar.OnSeekBarChangeListener {

    SeekBarProgressListener11(Audio63487 audio63487) {
        super();
        activity = audio63487;
    }

    @Override
  public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
        // fromUser filters out progress set by code, so updating the bar never triggers a seek.
        // Nothing happens without a service.
        if (fromUser && activity.audioService != null) {
            if (activity.isPlayingThisPlaylist()) {
                activity.audioService.seekTo(progress);
            }
            activity.setCurrentTimeText(TimeFormatter.format(progress));
        }
    }

    @Override
  public final void onStartTrackingTouch(SeekBar seekbar) {
    }

    @Override
  public final void onStopTrackingTouch(SeekBar seekbar) {
    }

    final Audio63487 activity;
}
