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

    final Audio63495 activity;

    SeekBarListener27(Audio63495 audio) {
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
            Audio63495.showCurrentTime(this.activity, Audio63495.formatTime(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
