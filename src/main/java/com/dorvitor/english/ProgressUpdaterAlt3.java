package com.dorvitor.english;

/**
 * Refreshes the seek bar and time label.
 */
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
				// A position of -1 means none is known, so the label shows "0:00".
				if (position != -1) {
					audio.seekBar.setProgress(position);
					Audio63462.setCurrentTime(audio, Audio63462.formatTime(position));
				} else {
					audio.seekBar.setProgress(position);
					Audio63462.setCurrentTime(audio, "0:00");
				}
				// Reposts every 1000 ms only while playing; it must be posted again on resume.
				if (audio.audioService.isPlaying()) {
					audio.seekBar.postDelayed(audio.progressUpdater, 1000L);
				}
			} else {
				Audio63462.refreshPlaybackViews();
			}
		}
	}
}
