/*
 * Turns user drags on the seek bar into service seeks and updates the time label. Changes made by
 * code, with fromUser false, are ignored.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class SeekBarProgressListener3 implements SeekBar.OnSeekBarChangeListener {
	
	final Audio63644 activity;
	
	SeekBarProgressListener3(Audio63644 activity) {
		this.activity = activity;
	}

	@Override
	public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
		if (fromUser) {
			if (this.activity.audioService != null) {
				// Only the playing playlist receives the seek. The time label updates in both
				// cases.
				if (this.activity.isPlayingCurrentPlaylist()) {
					this.activity.audioService.seekTo(progress);
				}
				this.activity.setCurrentTime(TimeFormatter.format(progress));
			}
		}
	}
	
	@Override
	public final void onStartTrackingTouch(SeekBar seekbar) {}
	
	@Override
	public final void onStopTrackingTouch(SeekBar seekbar) {}
}
