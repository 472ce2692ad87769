/*
 * Keeps playback and the current time text in step with seek bar drags; touch start and stop do
 * nothing.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class Audio63474SeekBarProgressListener implements SeekBar.OnSeekBarChangeListener {
    final Audio63474 activity;

    Audio63474SeekBarProgressListener(Audio63474 activity) {
        this.activity = activity;
    }

    public final void onStartTrackingTouch(SeekBar seekBar) {

    }

    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags count, so progress set in code is ignored.
        if (fromUser && this.activity.audioService != null) {
            // The service seeks only while isPlayingPlaylist holds, but the time text follows the
            // drag either way.
            if (this.activity.isPlayingPlaylist()) {
                this.activity.audioService.seekTo(progress);
            }
            this.activity.setCurrentTimeText(Audio63474.formatTime(progress));
        }
    }

    public final void onStopTrackingTouch(SeekBar seekBar) {

    }
}
