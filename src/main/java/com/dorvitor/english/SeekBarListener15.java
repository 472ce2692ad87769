/*
 * Turns user drags of the seek bar into seeks on the playback service and updates the elapsed-time
 * text as the thumb moves; the touch start and stop callbacks do nothing.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

/**
 * SeekBar change listener for track position in Audio63676.
 * Captures activity reference.
 */
final class SeekBarListener15 implements
        SeekBar.OnSeekBarChangeListener {
    final Audio63676 activity;
    
    SeekBarListener15(Audio63676 act) {
        activity = act;
    }
    
    @Override
    public final void onProgressChanged(SeekBar seekBar,
            int progress, boolean fromUser) {
        // Progress set from code arrives with fromUser false and is ignored, so the progress
        // updater's setProgress calls never trigger seeks.
        if (fromUser && activity.audioService != null) {
            // The seek applies only while this activity's playlist is the one playing, but the
            // time text follows the thumb either way.
            if (activity.isPlayingThisPlaylist()) {
                activity.audioService.seekTo(progress);
            }
            activity.setCurrentTimeText(
                    TimeFormatter.format(progress));
        }
    }
    
    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }
    
    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
