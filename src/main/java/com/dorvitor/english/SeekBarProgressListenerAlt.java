/*
 * Seek bar listener that reacts only to user drags, seeking the player and rewriting the
 * elapsed-time label.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class SeekBarProgressListenerAlt implements SeekBar.OnSeekBarChangeListener {
    final Audio63675 activity;
    SeekBarProgressListenerAlt(Audio63675 host) { activity = host; }
        
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic setProgress calls arrive with fromUser false and so never trigger a seek.
        if (fromUser) {
            if (activity.audioService != null) {
                // Seeking is limited to the playlist the player is playing, while the label is
                // updated in either case.
                if (activity.isPlayingCurrentPlaylist())
                    activity.audioService.seekTo(progress);
                activity.setCurrentTimeText(TimeFormatter.format(progress));
            }
        }
    }
    public final void onStartTrackingTouch(SeekBar seekBar) {}
    public final void onStopTrackingTouch(SeekBar seekBar) {}
}
