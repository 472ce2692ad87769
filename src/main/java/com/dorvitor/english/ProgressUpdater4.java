package com.dorvitor.english;

final class ProgressUpdater4 implements Runnable {

	/** Reference to the host component. */
	final Audio63643 audio;


	/**
	 * Run-able task for updating the seek bar and the current time displayed.
	 * 
	 * While the player is playing, the seek bar updater is posted again after
	 * one second so that the values in the UI stay up-to-date.
	 * 
	 * @param newHost
	 *            the component to initialize with.
	 */
	ProgressUpdater4(Audio63643 newHost) {
		audio = newHost;
	}


	@Override
	public final void run() {
		int currentPosition;

		if (audio.playerService != null) {
			if (audio.seekBar != null) {
				currentPosition = audio.playerService.getPosition();
				// getPosition returns -1 when there is no position. The bar still receives -1,
				// which SeekBar clamps to 0, and the time shows "0:00".
				if (currentPosition != -1) {
					audio.seekBar.setProgress(currentPosition);
					audio.setCurrentTimeText(TimeFormatter.format(currentPosition));
				} else {
					audio.seekBar.setProgress(currentPosition);
					audio.setCurrentTimeText("0:00");
				}

				// The updater reposts itself only while playing. Once paused or stopped, the
				// one-second chain ends.
				if (audio.playerService.isPlaying()) {
					audio.seekBar.postDelayed(audio.seekBarUpdater, 1000);
				}
			} else {
				audio.refreshProgress();
			}
		}
	}
}
