/*
 * Moves the seek bar and time label to the service's playback position, then reposts itself every
 * second.
 */
package com.dorvitor.english;

final class ProgressUpdateTask22 implements Runnable {
	private final Audio63631 activity;
	
	ProgressUpdateTask22(Audio63631 audiobrowse) {
		this.activity = audiobrowse;
	}

	public void run() {
		if (activity.audioService != null) {
			if (activity.seekBar != null) {
				final int currentPos = activity.audioService
						.getPosition();
				// A position of -1 still goes to the seek bar, but the label reads 0:00.
				if (currentPos != -1) {
					activity.seekBar.setProgress(currentPos);

					activity.setCurrentTime(TimeFormatter.format(currentPos));
				} else {
					activity.seekBar.setProgress(currentPos);
					activity.setCurrentTime("0:00");
				}

				// Reschedule the progress update while playing
				if (activity.audioService.isPlaying()) {
					// When playback stops, nothing reposts the task, so updates end until it is
					// posted again.
					activity.seekBar.postDelayed(activity.seekUpdater, 1000);
				}
			} else {
				Audio63631.isFirstRun();
			}
		}
	}
}
