/*
 * Reacts only to user drags: the elapsed-time text follows the thumb whenever the player service
 * is bound, while the player seeks only if it is playing this activity's playlist.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

/** Seeks the player and updates the time text when the user drags the {@link SeekBar}. */
final class SeekBarListenerV1 implements SeekBar.OnSeekBarChangeListener {
    final Audio63657 activity;

    SeekBarListenerV1(Audio63657 activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic setProgress calls arrive with fromUser false and are ignored, so they
        // neither seek nor change the text.
        if (fromUser && activity.audioService != null) {
            if (activity.isPlayingCurrentPlaylist()) {
                activity.audioService.seekTo(progress);
            }
            activity.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
