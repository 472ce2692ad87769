package com.dorvitor.english;

import android.widget.SeekBar;

/**
 * Seeks when the user moves the seek bar of Audio63654 (while its playlist plays), and shows
 * the time.
 */
final class Audio63654SeekListener implements SeekBar.OnSeekBarChangeListener {

    final Audio63654 activity;

    Audio63654SeekListener(Audio63654 activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && activity.audioService != null) {
            if (activity.isPlayingPlaylist()) {
                activity.audioService.seekTo(progress);
            }
            activity.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

}
