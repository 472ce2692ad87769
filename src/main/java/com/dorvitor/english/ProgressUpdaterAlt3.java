/*
 * Sets the seek bar and current-time label from the audio service's position. It schedules itself
 * again after 1000 ms while playing, which ends the loop once playback stops. It skips everything
 * when the service or seek bar is missing.
 */
package com.dorvitor.english;

final class ProgressUpdaterAlt3 implements Runnable {
	final Audio63462 audio;

	ProgressUpdaterAlt3(Audio63462 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		if (audio.audioService != null) {
			if (audio.seekBar != null) {
				int position = audio.audioService.getPosition();
				// -1 is displayed as 0:00 rather than passed to TimeFormatter.
				if (position != -1) {
					audio.seekBar.setProgress(position);
					audio.setCurrentTime(TimeFormatter.format(position));
				} else {
					audio.seekBar.setProgress(position);
					audio.setCurrentTime("0:00");
				}
				if (audio.audioService.isPlaying()) {
					audio.seekBar.postDelayed(audio.progressUpdater, 1000L);
				}
			} else {
				// Without a seek bar there is nothing to update.
			}
		}
	}
}
