/*
 * Handles seek-bar drags on Audio63639. Only user-made changes count, and only while the service
 * is bound. The service seeks only if this screen's playlist is the one playing, but the time text
 * follows the thumb either way. Touch start and stop are ignored.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class AudioSeekListener implements SeekBar.OnSeekBarChangeListener
{
    final Audio63639 audio;
    
    AudioSeekListener(final Audio63639 audio) {
        this.audio = audio;
    }
    
    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        // The fromUser test skips changes made with setProgress in code, which would otherwise be
        // sent back to the service as seeks.
        if (fromUser && this.audio.audioService != null) {
            if (this.audio.isPlayingThisPlaylist()) {
                this.audio.audioService.seekTo(progress);
            }
            this.audio.setCurrentTimeText(TimeFormatter.format(progress));
        }
    }
    
    public final void onStartTrackingTouch(final SeekBar seekBar) {
    }
    
    public final void onStopTrackingTouch(final SeekBar seekBar) {
    }
}
