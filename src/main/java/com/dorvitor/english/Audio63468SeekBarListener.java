package com.dorvitor.english;

import android.widget.SeekBar;

/** Seeks playback and updates the time text when the user moves the seek bar (Audio63468). */
final class Audio63468SeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final Audio63468 audioPlayer;
	
	Audio63468SeekBarListener(Audio63468 player) {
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
			audioPlayer.setCurrentTimeText(TimeFormatter.format(progress));
		}
	}
	
	@Override public void onStartTrackingTouch(SeekBar seekBar) {
		// Not used
	}
	
	@Override public void onStopTrackingTouch(SeekBar seekBar) {
		// Not used
	}
}
