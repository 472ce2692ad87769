/*
 * Turns user drags on the seek bar into service seeks and updates the time label. Changes made by
 * code arrive with fromUser false and are ignored.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class SecondarySeekBarProgressListener implements SeekBar.OnSeekBarChangeListener {
	
	final Audio63645 activity;
	
	SecondarySeekBarProgressListener(Audio63645 audio) {
		this.activity = audio;
	}
	
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {			
			if (this.activity.audioService != null) {
				// The seek is sent only for the playing playlist. The time label updates either
				// way.
				if (this.activity.isPlayingCurrentPlaylist()) {
					this.activity.audioService.seekTo(progress);
				}
				this.activity.setCurrentTime(TimeFormatter.format(progress));
			}
		}
	}
	
	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {}
	
	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {}
}
