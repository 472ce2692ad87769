package com.dorvitor.english;

/**
 * Moves the seek bar and the current time to the service's position, and posts itself again a
 * second later while the service plays.
 */
final class SeekBarRunnable implements Runnable {
	final Audio63457 activity;

	SeekBarRunnable(Audio63457 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (activity.audioService != null && activity.seekBar != null) {
			int position = activity.audioService.getPosition();
			// -1 means no position is known; the label then reads 0:00.
			if (position != -1) {
				activity.seekBar.setProgress(position);
				activity.setCurrentTimeText(TimeFormatter.format(position));
			} else {
				activity.seekBar.setProgress(position);
				activity.setCurrentTimeText("0:00");
			}
			if (activity.audioService.isPlaying()) {
				activity.seekBar.postDelayed(activity.seekRunnable, 1000);
			}
		}
	}
}
