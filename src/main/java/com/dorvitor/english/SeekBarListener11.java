package com.dorvitor.english;

import android.widget.SeekBar;

// Used to handle manual seeking
final class SeekBarListener11 implements SeekBar.OnSeekBarChangeListener {
    // References
    final Audio63659 audio;   // Audio activity reference

    SeekBarListener11(Audio63659 activity) {
        audio = activity;
    }

    /**
     * Only user drags act here, so setProgress calls from the progress updater never trigger a
     * seek. The text updates even when no playlist is playing, but seeking needs
     * isPlayingPlaylist. A null service does nothing.
     */
    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Check if the user initialized the change
        if (fromUser) {
            if (audio.audioService != null) {
                // Check if a playlist has been played
                if (audio.isPlayingPlaylist()) {
                    // Set the new position
                    audio.audioService.seekTo(progress);
                }

                // Update the text
                audio.setCurrentTimeText(TimeFormatter.format(progress));
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        // Empty
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        // Empty
    }
}
