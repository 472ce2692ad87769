/*
 * Seeks playback when the user drags Audio63665's seek bar; changes made in code, such as those
 * from the progress updater, are ignored.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class SeekBarListener22 implements SeekBar.OnSeekBarChangeListener {

    final Audio63665 audio;

    SeekBarListener22(final Audio63665 audio) {
        this.audio = audio;
    }

    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        if (fromUser) {
            if (audio.audioService != null) {
                // seekTo runs only when isPlayingPlaylist holds, while the time label follows the
                // drag either way.
                if (audio.isPlayingPlaylist()) {
                    audio.audioService.seekTo(progress);
                }
                Audio63665.showCurrentTime(audio, Audio63665.formatTime(progress));
            }
        }
    }

    public final void onStartTrackingTouch(final SeekBar seekBar) {
    }

    public final void onStopTrackingTouch(final SeekBar seekBar) {
    }
}
