/*
 * Lets the user seek by dragging the seek bar. Only user changes count, and only while the audio
 * service is set. The service seeks only when isPlayingPlaylist holds, but the time text follows
 * the drag either way. The touch start and stop callbacks do nothing.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class SeekBarListener12 implements SeekBar.OnSeekBarChangeListener {

    final Audio63662 audio;

    SeekBarListener12(final Audio63662 a)
    {
        audio = a;
    }

    @Override
    public void onProgressChanged(final SeekBar seekbar, final int progress, final boolean fromUser)
    {
        if (fromUser) {
            if (audio.audioService != null) {
                if (audio.isPlayingPlaylist()) {
                    audio.audioService.seekTo(progress);
                }

                audio.setCurrentTime(TimeFormatter.format(progress));
            }
        }
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekbar)
    {
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekbar)
    {
    }

}
