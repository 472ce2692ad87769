/*
 * Sets the seek bar and the shown position from the service's position. While the service is
 * playing, it reposts activity.progressRunnable every 1000 ms, and it stops once a run finds
 * playback stopped.
 */
package com.dorvitor.english;

final class ProgressUpdater15 implements Runnable {
	final Audio63471 activity;

	ProgressUpdater15(Audio63471 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (activity.audioService != null) {
			if (activity.seekBar != null) {
				int progress = activity.audioService.getPosition();
				// A position of -1 is shown as 0:00 rather than being formatted.
				if (progress != -1) {
					activity.seekBar.setProgress(progress);
					activity.showCurrentPosition(Audio63471.formatTimestamp(progress));
				} else {
					activity.seekBar.setProgress(progress);
					activity.showCurrentPosition("0:00");
				}
				if (activity.audioService.isPlaying()) {
					// Restart the timer using the interval
					activity.seekBar.postDelayed(activity.progressRunnable, 1000L);
				}
			} else {
				// With no seek bar, the player controls are refreshed instead.
				activity.refreshPlayerControls();
			}
		}
	}
}
