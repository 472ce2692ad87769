/*
 * Reacts only to drags by the user: with an audio service bound it seeks playback when the shown
 * playlist is the one playing, and moves the time label to the dragged position either way.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

/** Handles user input to the SeekBar (or dragging the thumb). */
final class AltSeekBarChangeHandler implements SeekBar.OnSeekBarChangeListener {

    final Audio63464 activity;

    AltSeekBarChangeHandler(Audio63464 activity) {
        this.activity = activity;
    }

    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {

        // Progress set from code arrives with fromUser false and is ignored here, so it never
        // feeds back into seekTo.
        if (fromUser) {
            if (activity.audioService != null) {
                if (activity.isPlayingCurrentPlaylist()) {
                    activity.audioService.seekTo(progress);
                }
                activity.setTimeCurrent(TimeFormatter.format(progress));
            }
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }

}
