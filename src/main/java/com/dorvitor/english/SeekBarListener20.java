/*
 * Turns user drags of the seek bar into seeks on the playback service, but only while this
 * screen's playlist is the one playing. The time label follows the drag either way. Changes made
 * by code, or made while no service is bound, are ignored.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class SeekBarListener20 implements SeekBar.OnSeekBarChangeListener {
	final Audio63461 audio;

	SeekBarListener20(Audio63461 audio) {
		this.audio = audio;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser && audio.playerService != null) {
			if (audio.isPlayingThisPlaylist()) {
				audio.playerService.seekTo(progress);
			}
			audio.setCurrentTimeText(TimeFormatter.format(progress));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
