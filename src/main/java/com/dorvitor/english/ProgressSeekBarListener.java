/*
 * Applies user drags of the progress bar while the playback service is bound. The service seeks
 * only when it is playing this screen's playlist, but the time label follows the drag either way.
 * Programmatic progress changes arrive with fromUser false and are ignored.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class ProgressSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio63484 audio;

    ProgressSeekBarListener(Audio63484 audio) {
        this.audio = audio;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        if (fromUser && audio.audioService != null) {
            // Update playback position (scrub)
            if (audio.isPlayingThisPlaylist()) {
                audio.audioService.seekTo(progress);
            }

            // Update current time display immediately
            audio.updateCurrentTime(Audio63484.formatTime(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
