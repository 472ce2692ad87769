/*
 * Turns user drags of the seek bar into seeks on the audio service and shows the dragged position
 * through setCurrentTimeText. Progress changes made by code are ignored.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class SeekBarProgressListener5 implements SeekBar.OnSeekBarChangeListener {
	final Audio63667 audio;

	SeekBarProgressListener5(Audio63667 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			// Without a connected service, the time text is not updated either.
			if (audio.audioService != null) {
				// seekTo runs only when isPlayingPlaylist() holds; setCurrentTimeText still runs on any
				// drag.
				if (audio.isPlayingPlaylist()) {
					audio.audioService.seekTo(progress);
				}
				
				audio.setCurrentTimeText(TimeFormatter.format(progress));
			}
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {}
	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {}
}
