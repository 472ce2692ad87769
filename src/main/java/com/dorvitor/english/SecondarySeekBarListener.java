package com.dorvitor.english;

import android.widget.SeekBar;

/* Listen for user updates to the seek bar and seek to the 
 * selected position (secondary activity).
 */
final class SecondarySeekBarListener implements SeekBar.OnSeekBarChangeListener {
	private final Audio63619 activity;
	
	SecondarySeekBarListener(Audio63619 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, 
		boolean fromUser) {
		// setProgress calls from SecondaryProgressRunnable arrive with fromUser false, so they
		// never trigger a seek.
		if ((fromUser == true) && (activity.audioService != null)) {
			if (activity.isPlaylistPlaying() == true) {
				activity.audioService.seekTo(progress);
			}
			// The label tracks the thumb even when no seek is made.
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
