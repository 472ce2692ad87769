package com.dorvitor.english;

import android.widget.SeekBar;

/**
 * Acts on user drags only. The service seeks only while it plays this playlist; the time label
 * follows the thumb either way.
 */
final class Audio63470SeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final Audio63470 activity;

	Audio63470SeekBarListener(Audio63470 activity) {
		this.activity = activity;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser && activity.audioService != null) {
			if (activity.isPlaylistPlaying()) {
				activity.audioService.seekTo(progress);
			}
			activity.setCurrentTimeText(TimeFormatter.format(progress));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
