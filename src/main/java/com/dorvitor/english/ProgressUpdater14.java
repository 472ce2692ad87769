/*
 * Copies the service's playback position into the seek bar and the current-time text. It reposts
 * itself one second later while playback continues, so updates repeat until playback stops.
 * Nothing happens if the service or the seek bar is null.
 */
package com.dorvitor.english;

final class ProgressUpdater14 implements Runnable {
	final Audio63461 audio;

	ProgressUpdater14(Audio63461 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		if (audio.playerService != null) {
			if (audio.seekBar != null) {
				int position = audio.playerService.getPosition();
				// A position of -1 is shown as 0:00 instead of being formatted.
				if (position != -1) {
					audio.seekBar.setProgress(position);
					audio.setCurrentTimeText(TimeFormatter.format(position));
				} else {
					audio.seekBar.setProgress(position);
					audio.setCurrentTimeText("0:00");
				}
				if (audio.playerService.isPlaying()) {
					audio.seekBar.postDelayed(audio.progressRunnable, 1000L);
				}
			} else {
				// Without a seek bar there is nothing to update.
			}
		}
	}
}
