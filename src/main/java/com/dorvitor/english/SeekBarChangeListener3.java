/*
 * Relays user drags on the seek bar: the time label follows the drag, but the service seeks only
 * while isPlaylistPlaying() is true for the activity.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class SeekBarChangeListener3 implements SeekBar.OnSeekBarChangeListener {

	SeekBarChangeListener3 (Audio63631 audio63631) {
		activity = audio63631;
	}

	public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {

		// Progress set from code has fromUser false and is ignored, so it never triggers a seek or
		// relabels the time.
		if (fromUser && activity.audioService != null) {

			if (activity.isPlaylistPlaying())
				activity.audioService.seekTo(progress);

			activity.setCurrentTime(TimeFormatter.format(progress));
		}
	}

	public void onStartTrackingTouch (SeekBar seekBar) {

	}

	public void onStopTrackingTouch (SeekBar seekBar) {

	}

	private final Audio63631 activity;

}
