/*
 * Reacts only to seek bar changes made by the user while a service is bound, seeking the track
 * when the activity is playing its playlist and moving the time label to the new position.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

// Handle seek bar adjustments
final class SeekBarChangeHandlerAlt implements SeekBar.OnSeekBarChangeListener {

    final Audio63648 activity;

    SeekBarChangeHandlerAlt(Audio63648 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // If the change originated from the user, seek the audio track
        if (fromUser && activity.audioService != null) {
            if (activity.isPlayingPlaylist()) {
                activity.audioService.seekTo(progress);
            }
            // Updated even when no seek happens, so the label still follows the drag.
            Audio63648.setCurrentTime(activity, Audio63648.formatTime(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

}
