package com.dorvitor.english;

import android.widget.SeekBar;

/**
 * Acts on user drags only. The service seeks only while it plays this playlist; the time label
 * follows the thumb either way.
 */
final class Audio63473SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
	final Audio63473 activity;

	Audio63473SeekBarChangeListener(Audio63473 activity) {
		this.activity = activity;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser && activity.audioService != null) {
			if (activity.isPlayingCurrentPlaylist()) {
				activity.audioService.seekTo(progress);
			}
			activity.setCurrentTime(TimeFormatter.format(progress));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
