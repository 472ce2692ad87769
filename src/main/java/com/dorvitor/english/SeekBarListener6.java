/*
 * Turns user drags on the seek bar into seeks on the player service and updates the time text.
 * Progress changes made in code are ignored.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class SeekBarListener6 implements SeekBar.OnSeekBarChangeListener {

	final Audio63646 activity;
	
	// Constructor
	
	SeekBarListener6(Audio63646 activity) {
        this.activity = activity;
    }
	
    // Event handlers and callbacks

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		
		if (fromUser && (activity.audioService != null)) {
            // The service seeks only when it is playing the activity's playlist, but the time text
            // follows the drag either way; e.g. a drag to 5000 formats 5000.
            if (activity.isServicePlayingPlaylist()) {
                activity.audioService.seekTo(progress);
            }
            activity.setCurrentTimeText(TimeFormatter.format(progress));
        }
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
		// Do nothing
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
		// Do nothing
	}

	
}
