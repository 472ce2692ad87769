/*
 * Handles only changes flagged fromUser, and only while playerService is set. The label always
 * shows the new time, while the service seeks only if isPlayingCurrentPlaylist reports this
 * screen's playlist as playing. Touch start and stop do nothing.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class SeekBarProgressListenerLegacy implements SeekBar.OnSeekBarChangeListener {
    final Audio63678 audio;

    SeekBarProgressListenerLegacy(Audio63678 audio63678) {
        this.audio = audio63678;
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && this.audio.playerService != null) {
            if (this.audio.isPlayingCurrentPlaylist()) {
                this.audio.playerService.seekTo(progress);
            }
            this.audio.setCurrentTime(TimeFormatter.format(progress));
        }
    }
}
