/*
 * Refreshes the seek bar and time text from the service position and reposts itself through
 * activity.seekUpdater every second while playback continues; without a seek bar it resyncs
 * playback state instead.
 */
package com.dorvitor.english;

final class ProgressUpdateRunnable5 implements Runnable {

	ProgressUpdateRunnable5 (Audio63632 audio63632) {
		activity = audio63632;
	}

	public void run () {

		// No service means no position to show, and nothing is rescheduled.
		if (activity.audioService == null) return;

		if (activity.seekBar != null) {

			int position = activity.audioService.getPosition();

			// A position of -1 is still passed to the seek bar, but the time text shows 0:00
			// rather than a formatted -1.
			if (position != -1) {

				activity.seekBar.setProgress(position);

				activity.setCurrentTime(TimeFormatter.format(position));

			} else {

				activity.seekBar.setProgress(position);

				activity.setCurrentTime("0:00");

			}

			// Once playback stops or pauses, no repost happens and the updates stop until
			// something posts seekUpdater again.
			if (activity.audioService.isPlaying()) {

				activity.seekBar.postDelayed(activity.seekUpdater, 1000L);

			}

		} else {

			activity.syncPlaybackState();

		}

	}

	private final Audio63632 activity;

}
