package com.dorvitor.english;

import android.widget.SeekBar;

/**
 * Seeks the service when the user drags the bar while it plays this playlist; the time label
 * follows the drag either way. Progress set from code (fromUser false) is ignored.
 */
final class SeekBarListener16 implements SeekBar.OnSeekBarChangeListener {
	final Audio63452 audio;

	SeekBarListener16(Audio63452 audio) {
		this.audio = audio;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser && audio.audioService != null) {
			if (audio.isPlayingPlaylist()) {
				audio.audioService.seekTo(progress);
			}
			audio.setTimeCurrent(TimeFormatter.format(progress));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
