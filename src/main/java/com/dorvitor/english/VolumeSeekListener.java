/*
 * Turns user drags on the seek bar into a playback position and current time text; changes made by
 * code fail the fromUser test and are ignored.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener {
    final Audio63635 activity;

    VolumeSeekListener(Audio63635 activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && activity.audioService != null) {
            // The player moves only when this activity's playlist is the one playing, but the time
            // text follows the drag either way.
            if (activity.isPlayingPlaylist()) {
                activity.audioService.seekTo(progress);
            }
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
