/*
 * Applies the user's seek bar drags to Audio63661's playback. The service seeks only while the
 * playlist is active, but the time label follows the thumb whenever a service exists.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class ProgressSeekListenerB implements SeekBar.OnSeekBarChangeListener {

    final Audio63661 activity;

    ProgressSeekListenerB(final Audio63661 audio63661) {
        super();
        this.activity = audio63661;
    }

    @Override
    public final void onProgressChanged(final SeekBar seekBar, final int progress,
        final boolean fromUser) {
        // setProgress calls made in code arrive with fromUser false and are ignored, so ticker
        // updates never cause a seek.
        if (fromUser && this.activity.service != null) {
            if (this.activity.isPlaylistActive()) {
                this.activity.service.seekTo(progress);
            }
            this.activity.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(final SeekBar seekBar) {
    }

}
