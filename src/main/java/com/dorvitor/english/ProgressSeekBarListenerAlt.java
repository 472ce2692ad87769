/*
 * Applies user drags of the progress bar while the playback service is bound. It seeks only when
 * the service plays this playlist, and the time label updates regardless. ProgressUpdateRunnable19
 * sets progress programmatically, so fromUser is false there and its updates cause no seek.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class ProgressSeekBarListenerAlt implements SeekBar.OnSeekBarChangeListener {
    final Audio63485 audio;

    ProgressSeekBarListenerAlt(Audio63485 audio) {
        this.audio = audio;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        if (fromUser && audio.audioService != null) {
            // Update playback position (scrub)
            if (audio.isServicePlayingPlaylist()) {
                audio.audioService.seekTo(progress);
            }

            // Update current time display immediately
            audio.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
