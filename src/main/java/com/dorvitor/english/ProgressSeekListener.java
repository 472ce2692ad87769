/*
 * Applies the user's seek bar drags to Audio63660's playback. The service seeks only while the
 * playlist is active, but the time label follows the thumb whenever a service exists.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {

    final Audio63660 activity;

    ProgressSeekListener(final Audio63660 audio) {
        super();
        this.activity = audio;
    }

    @Override
    public final void onProgressChanged(final SeekBar seekBar, final int progress,
        final boolean fromUser) {
        // setProgress calls made in code arrive with fromUser false and are ignored, so periodic
        // progress updates never cause a seek.
        if (fromUser && this.activity.audioService != null) {
            if (this.activity.isPlaylistActive()) {
                this.activity.audioService.seekTo(progress);
            }
            this.activity.setCurrentTimePosition(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(final SeekBar seekBar) {
    }

}
