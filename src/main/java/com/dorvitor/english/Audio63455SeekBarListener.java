/*
 * Reacts only to user drags while audioService is set, and the time label follows the thumb even
 * when the service plays another playlist and its position stays untouched.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

/**
 * Seeks the service to the position the user drags to, when it plays this screen's playlist.
 */
final class Audio63455SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio63455 activity;

    Audio63455SeekBarListener(Audio63455 activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set from code arrives with fromUser false and is ignored here.
        if (fromUser && activity.audioService != null) {
            if (activity.isPlayingHere()) {
                activity.audioService.seekTo(progress);
            }
            Audio63455.setCurrentTime(activity, Audio63455.formatTime(progress));
        }
    }

    /**
     * Touch start and stop need no work, because the seek happens on each progress change.
     */
    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
