package com.dorvitor.english;

/**
 * Moves the seek bar and the current time to the service's position, and posts itself again a
 * second later while the service plays.
 */
final class Audio63473ProgressUpdateRunnable implements Runnable {
	final Audio63473 activity;

	Audio63473ProgressUpdateRunnable(Audio63473 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (activity.audioService != null && activity.seekBar != null) {
			int position = activity.audioService.getPosition();
			// -1 means no position is known; the label then reads 0:00.
			if (position != -1) {
				activity.seekBar.setProgress(position);
				activity.setCurrentTime(TimeFormatter.format(position));
			} else {
				activity.seekBar.setProgress(position);
				activity.setCurrentTime("0:00");
			}
			if (activity.audioService.isPlaying()) {
				activity.seekBar.postDelayed(activity.progressUpdater, 1000);
			}
		}
	}
}
