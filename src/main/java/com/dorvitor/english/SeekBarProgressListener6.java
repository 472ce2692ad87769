/*
 * Seek bar listener that, for user drags only, moves the player and updates the elapsed-time
 * label.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class SeekBarProgressListener6 implements SeekBar.OnSeekBarChangeListener {
    final Audio63673 activity;
    SeekBarProgressListener6(Audio63673 host) { activity = host; }
        
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes made by setProgress calls in code are ignored, so updating the bar never seeks
        // the player.
        if (fromUser) {
            if (activity.audioService != null) {
                // The label follows the thumb even when the player holds another playlist; only
                // seekTo is skipped then.
                if (activity.isPlayingCurrentPlaylist()) activity.audioService.seekTo(progress);
                activity.updateCurrentTime(TimeFormatter.format(progress));
            }
        }
    }
    public final void onStartTrackingTouch(SeekBar seekBar) {}
    public final void onStopTrackingTouch(SeekBar seekBar) {}
}
