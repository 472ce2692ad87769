/*
 * Reacts only to user-driven progress changes while the audio service is set. It seeks the service
 * only when this screen's playlist is the one playing, but always updates the time label; touch
 * start and stop are ignored.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class SeekBarProgressListener7 implements SeekBar.OnSeekBarChangeListener {
    final Audio63677 audio;

    SeekBarProgressListener7(Audio63677 audio63677) {
        this.audio = audio63677;
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && this.audio.audioService != null) {
            if (this.audio.isPlayingThisPlaylist()) {
                this.audio.audioService.seekTo(progress);
            }
            this.audio.setCurrentTime(TimeFormatter.format(progress));
        }
    }
}
