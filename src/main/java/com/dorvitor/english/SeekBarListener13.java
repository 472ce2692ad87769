/*
 * Seeks playback when the user drags Audio63664's seek bar; changes made in code, such as those
 * from the progress updater, are ignored.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class SeekBarListener13 implements SeekBar.OnSeekBarChangeListener {

    final Audio63664 audio;

    SeekBarListener13(final Audio63664 audio) {
        this.audio = audio;
    }

    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        if (fromUser) {
            if (audio.audioService != null) {
                // seekTo runs only when isServicePlaylist holds, while the time label follows the
                // drag either way.
                if (audio.isServicePlaylist()) {
                    audio.audioService.seekTo(progress);
                }
                Audio63664.showCurrentTime(audio, Audio63664.formatTime(progress));
            }
        }
    }

    public final void onStartTrackingTouch(final SeekBar seekBar) {
    }

    public final void onStopTrackingTouch(final SeekBar seekBar) {
    }
}
