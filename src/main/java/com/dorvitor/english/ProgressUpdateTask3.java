package com.dorvitor.english;

final class ProgressUpdateTask3 implements Runnable {

	final Audio63645 activity;

	ProgressUpdateTask3(Audio63645 audio) {
		this.activity = audio;
	}

	@Override
	public final void run() {
		// Does nothing until the player service is bound.
		if (activity.audioService != null) {
			if (activity.seekBar != null) {
				int position = activity.audioService.getPosition();
				// A position of -1 means no position is available.
				if (position != -1) {
					activity.seekBar.setProgress(position);
					activity.setCurrentTime(TimeFormatter.format(position));
				}
				else {
					//no position available: show "0:00" as the time text
					activity.seekBar.setProgress(position);
					activity.setCurrentTime("0:00");
				}

				//while the service is playing, schedule the next update in one second
				if (activity.audioService.isPlaying()) {
					activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
				}
			}
			else {
				// Runs when the seek bar does not exist yet.
				Audio63645.isLoggingEnabled();
			}
		}
	}
}
