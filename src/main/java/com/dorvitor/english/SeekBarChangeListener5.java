/*
 * Seeks the audio service when the user drags the seek bar and shows the new position; changes
 * made by code, such as setProgress calls, arrive with fromUser false and are ignored.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class SeekBarChangeListener5 implements SeekBar.OnSeekBarChangeListener {
    final Audio63460 audio;
    
    SeekBarChangeListener5(final Audio63460 outerInstance) { 
        this.audio = outerInstance;
        }

    @Override
    public final void onProgressChanged(final SeekBar seekBar, final int progress,
			final boolean fromUser) {
		if(fromUser && audio.audioService != null) {
			// The time label updates even when seeking is not allowed.
			if(audio.canSeek()) {
				audio.audioService.seekTo(progress);
			}
			
			// Show the new track position
			audio.showTrackPosition(Audio63460.formatTime(progress));
		}
	}

	@Override
	public final void onStartTrackingTouch(final SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(final SeekBar seekBar) {
	}
}
