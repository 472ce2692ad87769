/*
 * Handles seek-bar drags for Audio63625. Only changes made by the user act, so setProgress calls
 * from the progress ticker never seek. The service seeks only while the playlist is playing, but
 * the time label follows the thumb either way.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class SeekBarChangeListener2 implements SeekBar.OnSeekBarChangeListener {

    private final Audio63625 audio;

    SeekBarChangeListener2(Audio63625 a) {
        audio = a;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && audio.audioService != null) {
            if (audio.isPlayingPlaylist()) {
                audio.audioService.seekTo(progress);
            }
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
