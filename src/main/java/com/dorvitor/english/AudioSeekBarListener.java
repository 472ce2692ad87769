/*
 * Handles seek-bar drags on Audio63642. Only user-made changes count, and only while the service
 * is bound. The service seeks only if this screen's playlist is the one playing, but the time text
 * follows the thumb either way. Touch start and stop are ignored.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class AudioSeekBarListener implements SeekBar.OnSeekBarChangeListener
{
    final Audio63642 audio;
    
    AudioSeekBarListener(final Audio63642 audio) {
        this.audio = audio;
    }
    
    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        // The fromUser test skips setProgress calls such as the one-second updates in
        // AudioProgressRunnable, which would otherwise seek the service on every update.
        if (fromUser && this.audio.audioService != null) {
            if (this.audio.isCurrentPlaylistPlaying()) {
                this.audio.audioService.seekTo(progress);
            }
            this.audio.setCurrentTime(TimeFormatter.format(progress));
        }
    }
    
    public final void onStartTrackingTouch(final SeekBar seekBar) {
    }
    
    public final void onStopTrackingTouch(final SeekBar seekBar) {
    }
}
