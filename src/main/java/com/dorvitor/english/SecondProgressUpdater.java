package com.dorvitor.english;

final class SecondProgressUpdater implements Runnable {

	/** Reference to the host component. */
	final Audio63644 audio;


	/**
	 * Run-able task for updating the seek bar and the current time displayed.
	 * 
	 * While the player is playing, the seek bar updater is posted again after
	 * one second so that the values in the UI stay up-to-date.
	 * 
	 * @param newHost
	 *            the component to initialize with.
	 */
	SecondProgressUpdater(Audio63644 newHost) {
		audio = newHost;
	}


	@Override
	public final void run() {
		int currentPosition;

		if (audio.audioService != null) {
			if (audio.seekBar != null) {
				currentPosition = audio.audioService.getPosition();
				// A position of -1 means none is available. SeekBar clamps the -1 progress to 0,
				// and the label reads "0:00".
				if (currentPosition != -1) {
					audio.seekBar.setProgress(currentPosition);
					audio.setCurrentTime(TimeFormatter.format(currentPosition));
				} else {
					audio.seekBar.setProgress(currentPosition);
					audio.setCurrentTime("0:00");
				}

				// It reposts itself only while playing. After a pause or stop, the one-second
				// updates stop.
				if (audio.audioService.isPlaying()) {
					audio.seekBar.postDelayed(audio.progressRunnable, 1000);
				}
			}
		}
	}
}
