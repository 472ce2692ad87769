package com.dorvitor.english;

/**
 * Sets the seek bar and the current time from the service position, and reposts itself every
 * 1000 ms while playing.
 */
final class Audio63633ProgressUpdater implements Runnable {

	Audio63633ProgressUpdater (Audio63633 audio63633) {
		activity = audio63633;
	}

	public void run () {

		if (activity.audioService != null && activity.seekBar != null) {

			int position = activity.audioService.getPosition();

			// -1 means no position; the bar still receives it and the label reads 0:00.
			activity.seekBar.setProgress(position);

			if (position != -1) {
				activity.setCurrentTime(TimeFormatter.format(position));
			} else {
				activity.setCurrentTime("0:00");
			}

			// The loop ends once playback stops; it must be posted again to resume.
			if (activity.audioService.isPlaying()) {
				activity.seekBar.postDelayed(activity.seekUpdater, 1000);
			}

		}

	}

	private final Audio63633 activity;

}
