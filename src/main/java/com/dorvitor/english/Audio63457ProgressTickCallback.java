package com.dorvitor.english;

/**
 * Run by seekUpdater while the service plays: moves the seek bar and the current time to the
 * service's position. An unknown position (-1) leaves both as they are.
 */
final class Audio63457ProgressTickCallback implements Runnable {
	final Audio63457 activity;

	Audio63457ProgressTickCallback(Audio63457 activity) {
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
