/*
 * Turns user drags on the seek bar into seeks. setProgress calls from code arrive with fromUser
 * false and are ignored, so the updater's own progress changes never seek.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class SeekBarListener14 implements android.widget.SeekBar.OnSeekBarChangeListener {

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            if (activity.audioService == null) {
                // do nothing
            } else {
	            // Seeks only when the current playlist is playing, but the time text follows the
	            // thumb whenever a service exists.
	            if (activity.isPlayingCurrentPlaylist()) {
	                activity.audioService.seekTo(progress);
	            }
	            activity.setCurrentTimeText(TimeFormatter.format(progress));
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }

    SeekBarListener14(Audio63669 activity) {
        this.activity = activity;
    }

    final Audio63669 activity;
}
