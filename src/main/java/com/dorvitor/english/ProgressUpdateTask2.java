/*
 * Moves the seek bar and time label to the service's playback position, then reposts itself every
 * second.
 */
package com.dorvitor.english;

final class ProgressUpdateTask2 implements Runnable {
	private final Audio63630 activity;
	
	ProgressUpdateTask2(Audio63630 audiobrowse) {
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

					Audio63630.setCurrentTime(activity, Audio63630
							.formatTime(currentPos));
				} else {
					activity.seekBar.setProgress(currentPos);
					Audio63630.setCurrentTime(activity, "0:00");
				}

				// Reschedule the progress update while playing
				if (activity.audioService.isPlaying()) {
					// When playback stops, nothing reposts the task, so updates end until it is
					// posted again.
					activity.seekBar.postDelayed(activity.progressRunnable, 1000);
				}
			} else {
				Audio63630.isDefaultEnabled();
			}
		}
	}
}
