/*
 * Turns user drags on the seek bar into playback seeks and keeps the time label in step.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class SeekBarListener4 implements SeekBar.OnSeekBarChangeListener {
    final Audio63628 activity;

    SeekBarListener4(Audio63628 activity) {
        this.activity = activity;
    }

    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes made in code arrive with fromUser false and are ignored.
        if(fromUser && this.activity.audioService != null) {
            // Without the playlist being played, only the label follows the thumb.
            if(this.activity.isPlayingPlaylist()) {
                this.activity.audioService.seekTo(progress);
            }

            Audio63628.showCurrentTime(this.activity, Audio63628.formatTime(progress));
        }

    }

    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
