/*
 * Acts only on changes made by the user: with an audio service bound it seeks when
 * hasPlaylistActive is true, and updates the current time label to the dragged position in either
 * case.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

/** Handles user input to the SeekBar (or dragging the thumb). */
final class SeekBarChangeHandler3 implements SeekBar.OnSeekBarChangeListener {

    final Audio63462 activity;

    SeekBarChangeHandler3(Audio63462 activity) {
        this.activity = activity;
    }

    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {

        // Changes made by setProgress from code come with fromUser false and are skipped, so they
        // cannot trigger seekTo.
        if (fromUser) {
            if (activity.audioService != null) {
                if (activity.hasPlaylistActive()) {
                    activity.audioService.seekTo(progress);
                }
                activity.setCurrentTime(
                    TimeFormatter.format(progress)
                );
            }
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }

}
