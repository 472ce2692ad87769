/*
 * Turns user drags on the seek bar into seeks on the playback service and keeps the time label in
 * step.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class SeekBarChangeHandler implements SeekBar.OnSeekBarChangeListener {
	private final Audio63630 activity;
	
	SeekBarChangeHandler(Audio63630 audiobrowse) {
		this.activity = audiobrowse;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, final int progress,
			final boolean fromUser) {
		// Calls to setProgress arrive with fromUser false and are ignored here, so they never
		// seek.
		if (fromUser) {
			if (activity.audioService != null) {
				// The label still moves when no playlist is playing; only the seek waits on
				// isPlayingPlaylist.
				if (activity.isPlayingPlaylist()) {
					activity.audioService.seekTo(progress);
				}

				// Indicate new location in time
				final String timeString = Audio63630
						.formatTime(progress);
				Audio63630.setCurrentTime(activity, timeString);
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
