/*
 * Forwards user drags of the seek bar to the audio service and keeps the time label in step. Start
 * and stop of tracking need no action.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class SeekBarListener3 implements SeekBar.OnSeekBarChangeListener {
	final Audio63620	player;

	SeekBarListener3(Audio63620 player) {
		this.player = player;
	}
	
	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Ignore programmatic progress changes
		if (fromUser && player.audioService != null) {
			// The label still follows the thumb when the player isn't ready; only the seek itself
			// is skipped.
			if (player.isPlayerReady())
				player.audioService.seekTo(progress);
			
			player.setTimeText(TimeFormatter.format(progress));
		}
	}
	
	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
