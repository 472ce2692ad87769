package com.dorvitor.english;

import android.widget.SeekBar;

/**
 * Seeks the service when the user drags the seek bar, and shows the new time.
 */
final class Audio63633SeekBarListener implements SeekBar.OnSeekBarChangeListener {

	Audio63633SeekBarListener (Audio63633 audio63633) {
		activity = audio63633;
	}

	/**
	 * Only user changes count. The service seeks only while it plays this screen's playlist, but
	 * the time label follows the drag either way.
	 */
	public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {

		if (fromUser && activity.audioService != null) {

			if (activity.isPlayingPlaylist()) {
				activity.audioService.seekTo(progress);
			}

			activity.setCurrentTime(TimeFormatter.format(progress));

		}

	}

	public void onStartTrackingTouch (SeekBar seekBar) {
	}

	public void onStopTrackingTouch (SeekBar seekBar) {
	}

	private final Audio63633 activity;

}
