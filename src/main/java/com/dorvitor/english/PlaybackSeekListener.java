/*
 * Reacts only to user drags of the seek bar. When the audio service is bound, it seeks only if
 * this activity's playlist is playing, but it always updates the shown time. The touch start and
 * stop callbacks do nothing.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

/**
 * SeekBar position listener.
 *
 */

final class PlaybackSeekListener implements SeekBar.OnSeekBarChangeListener {

    final Audio63501 activity;

    PlaybackSeekListener(Audio63501 ma) {
        activity = ma;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            if (activity.audioService != null) {
                if (activity.isPlayingThisPlaylist()) {
                    activity.audioService.seekTo(progress);
                }
                // The time label follows the drag even when no seek happens.
                activity.setCurrentTime(TimeFormatter.format(progress));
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
