/*
 * Moves the seek bar and the current-time text to the service's position. While the service is
 * playing, it posts activity.progressRunnable on the seek bar again after 1000 ms, so updates stop
 * once playback stops.
 */
package com.dorvitor.english;

final class AltProgressUpdater3 implements Runnable {
	final Audio63472 activity;

	AltProgressUpdater3(Audio63472 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (activity.audioService != null) {
			if (activity.seekBar != null) {
				int progress = activity.audioService.getPosition();
				// A position of -1 is not formatted; the time shows 0:00 instead.
				if (progress != -1) {
					activity.seekBar.setProgress(progress);
					activity.setCurrentTime(TimeFormatter.format(progress));
				} else {
					activity.seekBar.setProgress(progress);
					activity.setCurrentTime("0:00");
				}
				if (activity.audioService.isPlaying()) {
					// Restart the timer using the interval
					activity.seekBar.postDelayed(activity.progressRunnable, 1000L);
				}
			} else {
				// Without a seek bar there is nothing to update.
			}
		}
	}
}
