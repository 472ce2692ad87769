/*
 * Copies the audio service position to the seek bar and the current time text. It reposts
 * audio.progressUpdater every second while the service is playing, so polling stops once playback
 * does.
 */
package com.dorvitor.english;

final class ProgressUpdater17 implements Runnable {

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		if (audio.audioService != null) {
			if (audio.seekBar != null) {
				int ms = audio.audioService.getPosition();

				// A position of -1 is still passed to the seek bar, but the text shows 0:00
				// instead of a formatted time.
				if (ms != -1) {
					audio.seekBar.setProgress(ms);

					audio.setCurrentTimeText(
							audio.formatTime(ms));
				}
				else {
					audio.seekBar.setProgress(ms);

					audio.setCurrentTimeText("0:00");
				}

				if (audio.audioService.isPlaying()) {
					//Check the playback state once a second.
					audio.seekBar.postDelayed(audio.progressUpdater, 1000);
				}
			}
			else {
				audio.refreshPlayerState();
			}
		}
	}

	ProgressUpdater17(Audio63482 audio) {
		this.audio = audio;
	}

	final Audio63482 audio;
}
