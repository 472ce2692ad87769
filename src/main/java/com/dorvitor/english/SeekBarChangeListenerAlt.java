/*
 * Relays user seek-bar drags: the time label follows the drag, and the service seeks only while
 * the activity's isPlayingPlaylist() holds.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class SeekBarChangeListenerAlt implements SeekBar.OnSeekBarChangeListener {

	SeekBarChangeListenerAlt (Audio63632 audio63632) {
		activity = audio63632;
	}

	public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {

		// Changes made by code have fromUser false and are skipped, and so is everything when no
		// service is bound.
		if (fromUser && activity.audioService != null) {

			if (activity.isPlayingPlaylist())
				activity.audioService.seekTo(progress);

			activity.setCurrentTime(TimeFormatter.format(progress));
		}
	}

	public void onStartTrackingTouch (SeekBar seekBar) {

	}

	public void onStopTrackingTouch (SeekBar seekBar) {

	}

	private final Audio63632 activity;

}
