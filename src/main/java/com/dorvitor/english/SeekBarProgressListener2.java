package com.dorvitor.english;

import android.widget.SeekBar;

final class SeekBarProgressListener2 implements SeekBar.OnSeekBarChangeListener {

	/** Reference to the host component. */
	final Audio63643 audio;


	/**
	 * Listener for the seek bar on the UI.
	 * 
	 * Seeks the player when the user moves the seek bar and updates the
	 * current time shown.
	 * 
	 * @param newHost
	 *            the component to initialize with.
	 */
	SeekBarProgressListener2(Audio63643 newHost) {
		audio = newHost;
	}


	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Programmatic setProgress calls pass fromUser false, so the progress updater's changes
		// never trigger a seek. The time label updates even when nothing is playing.
		if (fromUser && audio.playerService != null) {
			if (audio.isPlaylistPlaying()) {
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
