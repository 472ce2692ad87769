/*
 * Seeks playback when the user drags Audio63626's seek bar. Changes made by code are ignored. A
 * user change with a service present updates the time label, but it seeks only when the service is
 * playing the activity's own playlist.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class PlaybackSeekBarListener2 implements SeekBar.OnSeekBarChangeListener {
    final Audio63626 activity;

    PlaybackSeekBarListener2(Audio63626 audio63626) {
        this.activity = audio63626;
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
