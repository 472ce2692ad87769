/*
 * Turns user drags on the seek bar into seeks on the audio service and updates the shown time;
 * changes set from code and touch start or stop are ignored.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class SeekBarListener24 implements SeekBar.OnSeekBarChangeListener {
	final Audio63471 activity;

	SeekBarListener24(Audio63471 activity) {
		this.activity = activity;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// The time text updates on any user drag, but seekTo is sent only when isPlayingPlaylist
		// is true.
		if (fromUser && (activity.audioService != null)) {
			if (activity.isPlayingPlaylist()) {
				activity.audioService.seekTo(progress);
			}
			activity.showCurrentPosition(Audio63471.formatTimestamp(progress));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
