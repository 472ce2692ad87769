/*
 * Lets the user scrub playback. Drags seek the audio service only while isPlaylistPlaying is true,
 * but the time label follows the thumb either way. Changes made from code, such as setProgress
 * calls, arrive with fromUser false and are ignored; touch start and stop do nothing.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class SeekBarListener18 implements SeekBar.OnSeekBarChangeListener {

    final Audio63458 activity;

    SeekBarListener18(Audio63458 activity) {
        this.activity = activity;
    }

    public final void onProgressChanged(SeekBar seekBar,
                                        int progress,
                                        boolean fromUser) {
        if (fromUser && activity.audioService != null) {
            if (activity.isPlaylistPlaying()) {
                activity.audioService.seekTo(progress);
            }

            activity.setCurrentTimeText(Audio63458.formatTime(progress));
        }
    }

    public final void onStartTrackingTouch(SeekBar seekBar) {
    }


    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
