/*
 * Handles user drags on the seek bar: the service seeks only while it plays this screen's
 * playlist, but the shown current time follows the drag either way.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

/**
 * Seeks the service to the position the user drags to, when it plays this screen's playlist.
 */
final class Audio63492SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio63492 activity;

    Audio63492SeekBarListener(Audio63492 activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set by code (fromUser false) is ignored, so setProgress calls from elsewhere
        // don't seek the service.
        if (fromUser && activity.audioService != null) {
            if (activity.isPlayingHere()) {
                activity.audioService.seekTo(progress);
            }
            activity.setTimeCurrentText(Audio63492.msToText(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
