/*
 * Reacts only to user drags of the seek bar and ignores programmatic progress changes. While the
 * screen has an audio service, the time text follows the thumb. The service seeks only when
 * isPlayingThisPlaylist is true.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    private final Audio63500 audio;

    SeekBarListener(Audio63500 audio) {
        this.audio = audio;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
        if (fromTouch && audio.audioService != null) {
            if (audio.isPlayingThisPlaylist()) {
                audio.audioService.seekTo(progress);
            }
            Audio63500.showCurrentTime(audio, Audio63500.formatTime(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {}
}
