/*
 * Handles user drags on Audio63627's seek bar. Progress set by code, such as the ticker's
 * setProgress, is skipped through fromUser. With a service present, the label shows the dragged
 * time, and seekTo runs only if the service is playing this activity's playlist.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class PlaybackSeekBarListenerAlt implements SeekBar.OnSeekBarChangeListener {
    final Audio63627 activity;

    PlaybackSeekBarListenerAlt(Audio63627 audio63627) {
        this.activity = audio63627;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && this.activity.audioService != null) {
            if (this.activity.isPlayingCurrentPlaylist()) {
                this.activity.audioService.seekTo(progress);
            }
            this.activity.setTimeCurrent(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
