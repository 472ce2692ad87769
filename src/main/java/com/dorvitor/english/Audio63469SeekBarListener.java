package com.dorvitor.english;

import android.widget.SeekBar;

/** Seeks playback and updates the time text when the user moves the seek bar (Audio63469). */
final class Audio63469SeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final Audio63469 audioPlayer;
	
	Audio63469SeekBarListener(Audio63469 player) {
		audioPlayer = player;
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Ignores progress set in code, such as by the progress updater, so those updates never
		// seek.
		if (fromUser && (audioPlayer.audioService != null)) {
			// Seeks only while the playlist plays, but the time text follows the drag either way.
			if (audioPlayer.isPlaylistPlaying()) {
				audioPlayer.audioService.seekTo(progress);
			}
			audioPlayer.setCurrentTimeText(Audio63469.formatTime(progress));
		}
	}
	
	@Override public void onStartTrackingTouch(SeekBar seekBar) {
		// Not used
	}
	
	@Override public void onStopTrackingTouch(SeekBar seekBar) {
		// Not used
	}
}
