/*
 * Reacts only to user drags of the seek bar. When the audio service is bound, it seeks only if
 * this activity's playlist is playing, and it always reformats the shown time. The touch start and
 * stop callbacks do nothing.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class SeekBarPositionListener implements SeekBar.OnSeekBarChangeListener {

    final Audio63502 activity;

    SeekBarPositionListener(Audio63502 ma) {
        activity = ma;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            if (activity.audioService != null) {
                if (activity.isPlayingThisPlaylist()) {
                    activity.audioService.seekTo(progress);
                }
                // The label follows the drag position even when no seek is made.
                Audio63502.setCurrentTime(activity, Audio63502.formatTime(progress));
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }

}
