package com.dorvitor.english;

import android.widget.SeekBar;

final class ProgressSeekListener2 implements SeekBar.OnSeekBarChangeListener {

	/* (non-Javadoc)
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onProgressChanged(android.widget.SeekBar, int, boolean)
	 */
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Handle user changes.
		if (fromUser && audio.audioService != null) {
			// Change audio service.
			if (audio.isPlayingPlaylist()) {
				// Seeking reaches the player only when this activity's playlist is the one
				// playing, but the time text follows the thumb either way. setProgress calls made
				// by ProgressUpdater17 report fromUser as false, so they never seek.
				audio.audioService.seekTo(progress);
			}

			// Update displayed time.
			audio.setCurrentTimeText(
					audio.formatTime(progress));
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onStartTrackingTouch(android.widget.SeekBar)
	 */
	@Override
	public final void onStartTrackingTouch(SeekBar arg0) {
		// Do nothing.
	}

	/* (non-Javadoc)
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onStopTrackingTouch(android.widget.SeekBar)
	 */
	@Override
	public final void onStopTrackingTouch(SeekBar arg0) {
		// Do nothing.
	}

	ProgressSeekListener2(Audio63482 audio) {
		this.audio = audio;
	}

	final Audio63482 audio;
}
