/*
 * Copies the playback position into the seek bar and current-time text, reposting itself every
 * 1000 ms while playing. A position of -1 shows 0:00. Without a seek bar it calls updateSeekBar
 * instead.
 */
package com.dorvitor.english;

final class ProgressUpdateTask13 implements Runnable {
	
	final Audio63497 audio;

	ProgressUpdateTask13(Audio63497 a) {
		this.audio = a;
	}

	public final void run() {
		if (audio.audioService != null) {
			if (audio.seekBar != null) {
				int time = audio.audioService.getPosition();

				if (time != -1) {
					audio.seekBar.setProgress(time);
					Audio63497.setCurrentTime(audio, Audio63497.formatTime(time));
				} else {
					audio.seekBar.setProgress(time);
					Audio63497.setCurrentTime(audio, "0:00");
				}

				if (audio.audioService.isPlaying()) {
					audio.seekBar.postDelayed(audio.seekUpdater, 1000L);
				}
			} else {
				audio.updateSeekBar();
			}
		}
	}
}
