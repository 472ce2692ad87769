package com.dorvitor.english;

import android.widget.SeekBar;

/**
 * SeekBar listener for playback position control.
 * 
 * onProgressChanged(): if fromUser and the service is bound:
 *   1. Seek the player if this playlist is playing
 *   2. Format new time and display in currentTimeView
 * 
 * Programmatic updates are ignored.
 */
final class SeekBarListener27 implements SeekBar.OnSeekBarChangeListener {

    final AudioPlayerTwo activity;

    SeekBarListener27(AudioPlayerTwo audio) {
        this.activity = audio;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic setProgress calls arrive with fromUser false and are skipped, so the
        // progress updates never seek the player.
        if (fromUser && this.activity.audioService != null) {
            // While another playlist plays, dragging only changes the shown time and leaves the
            // player where it is.
            if (this.activity.isPlayingThisPlaylist()) {
                this.activity.audioService.seekTo(progress);
            }
            AudioPlayerTwo.showCurrentTime(this.activity, AudioPlayerTwo.formatTime(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
