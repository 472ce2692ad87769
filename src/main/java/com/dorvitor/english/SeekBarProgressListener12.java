/*
 * Reacts to seek bar changes only when the user made them and a service is bound. The service
 * seeks only when the activity's playlist is the one playing, but the time label always shows the
 * dragged position. Touch start and stop are ignored.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class SeekBarProgressListener12 implements SeekBar.OnSeekBarChangeListener {
	
	final Audio63496 audio;

	SeekBarProgressListener12(Audio63496 a) {
		this.audio = a;
	}

	public final void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (fromUser && audio.audioService != null) {
			if (audio.isPlayingPlaylist()) {
				audio.audioService.seekTo(progress);
			}

			Audio63496.showCurrentTime(audio, TimeFormatter.format(progress));
		}
	}

	public final void onStartTrackingTouch(SeekBar seekBar) {
		// No-op
	}

	public final void onStopTrackingTouch(SeekBar seekBar) {
		// No-op
	}
}
