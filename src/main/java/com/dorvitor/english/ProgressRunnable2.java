/*
 * Updates the seek bar and elapsed time from the service's position and reposts
 * audio.progressUpdater one second later only while playing, so updates stop on their own on pause
 * or stop.
 */
package com.dorvitor.english;

final class ProgressRunnable2 implements Runnable {
    final Audio63460 audio;
    
    ProgressRunnable2(final Audio63460 outerInstance) { 
        this.audio = outerInstance;
        }

	@Override
	public final void run() {
		if(null != audio.audioService) {
			if(null != audio.seekBar) {
				final int msecs = audio.audioService.getPosition();
				// A position of -1 is still passed to the bar, and the label shows 0:00.
				if(msecs != -1) {
					audio.seekBar.setProgress(msecs);
					// Show the time passed for the track
					audio.showTrackPosition(Audio63460.formatTime(msecs));
				} else {
					audio.seekBar.setProgress(msecs);
					audio.showTrackPosition("0:00");
				}
				
				// Keep updating only while playing
				if(audio.audioService.isPlaying()) {
					audio.seekBar.postDelayed(audio.progressUpdater, 1000);
				}
			} else {
				audio.showPlayback();
			}
		}
	}
}
