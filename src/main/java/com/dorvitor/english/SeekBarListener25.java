/*
 * Turns user drags on the seek bar into seeks on the playback service.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class SeekBarListener25 implements SeekBar.OnSeekBarChangeListener {
	final Audio63479 activity;
	
	SeekBarListener25(Audio63479 audio) {
		activity = audio;
	}
	
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Programmatic progress changes are ignored. A user drag always updates the label, but the
		// service seeks only when it is playing this activity's playlist.
		if (fromUser && activity.audioService != null) {
			if (activity.isServicePlayingPlaylist()) {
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
