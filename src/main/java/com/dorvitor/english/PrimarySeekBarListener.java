package com.dorvitor.english;

import android.widget.SeekBar;

/* Listen for user updates to the seek bar and seek to the 
 * selected position (primary activity).
 */
final class PrimarySeekBarListener implements SeekBar.OnSeekBarChangeListener {
	private final Audio63504 activity;
	
	PrimarySeekBarListener(Audio63504 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, 
		boolean fromUser) {
		// setProgress calls made in code arrive with fromUser false and are ignored, so they never
		// seek.
		if ((fromUser == true) && (activity.audioService != null)) {
			if (activity.isPlayingPlaylist() == true) {
				activity.audioService.seekTo(progress);
			}
			// The time label follows the thumb even when no seek is made.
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
