package com.dorvitor.english;

/**
 * Run by progressUpdater while the service plays: moves the seek bar and the current time to the
 * service's position. An unknown position (-1) leaves both as they are.
 */
final class Audio63453ProgressTickListener implements Runnable {
	final Audio63453 activity;

	Audio63453ProgressTickListener(Audio63453 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (activity.audioService != null && activity.seekBar != null) {
			int position = activity.audioService.getPosition();
			if (position != -1) {
				activity.seekBar.setProgress(position);
				activity.setCurrentTime(TimeFormatter.format(position));
			}
		}
	}
}
