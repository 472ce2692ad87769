package com.dorvitor.english;

/**
 * Run by progressTimer while the service plays: moves the seek bar and the current time to the
 * service's position. An unknown position (-1) leaves both as they are.
 */
final class ProgressTick implements Runnable {
	final Audio63470 activity;

	ProgressTick(Audio63470 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (activity.audioService != null && activity.seekBar != null) {
			int position = activity.audioService.getPosition();
			if (position != -1) {
				activity.seekBar.setProgress(position);
				activity.setCurrentTimeText(TimeFormatter.format(position));
			}
		}
	}
}
