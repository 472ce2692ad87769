/*
 * Applies user drags on the seek bar to the player and the time text; changes made by code fail
 * the fromUser test, so periodic position updates never feed back into seekTo.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class PlayerSeekListener implements SeekBar.OnSeekBarChangeListener {
    final Audio63634 activity;

    PlayerSeekListener(Audio63634 activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && activity.audioService != null) {
            // When another playlist is playing, the time text still follows the drag but the
            // player is not moved.
            if (activity.isPlayingPlaylist()) {
                activity.audioService.seekTo(progress);
            }
            activity.setTimeText(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
