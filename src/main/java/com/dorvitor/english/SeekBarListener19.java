/*
 * For Audio63459, user drags on the seek bar seek the audio service when canSeek allows and always
 * refresh the current time text; programmatic changes and touch start and stop do nothing.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class SeekBarListener19 implements SeekBar.OnSeekBarChangeListener {
    final Audio63459 audio;
    
    SeekBarListener19(final Audio63459 outerInstance) { 
        this.audio = outerInstance;
        }

    @Override
    public final void onProgressChanged(final SeekBar seekBar, final int progress,
			final boolean fromUser) {
		if(fromUser && audio.audioService != null) {
			if(audio.canSeek()) {
				audio.audioService.seekTo(progress);
			}
			
			// Show the new track position
			audio.setCurrentTimeText(Audio63459.formatTime(progress));
		}
	}

	@Override
	public final void onStartTrackingTouch(final SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(final SeekBar seekBar) {
	}
}
