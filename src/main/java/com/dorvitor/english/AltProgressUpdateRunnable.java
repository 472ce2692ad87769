/*
 * Copies the playback position into the seek bar and time label. It reposts
 * activity.progressRunnable after 1000 ms only while the service is playing.
 */
package com.dorvitor.english;

final class AltProgressUpdateRunnable implements Runnable {
	final Audio63480 activity;
	
	AltProgressUpdateRunnable(Audio63480 audio) {
		activity = audio;
	}
	
	@Override
	public final void run() {
		if (activity.audioService != null) {
			if (activity.seekBar != null) {
				final int position = activity.audioService.getPosition();
			
				// For -1 the bar is still given -1, but the label shows 0:00 instead of a
				// formatted time.
				if (position != -1) {
					activity.seekBar.setProgress(position);
					final String time = TimeFormatter.format(position);
					activity.setCurrentTimeText(time);
				}
				else {
					activity.seekBar.setProgress(position);
					activity.setCurrentTimeText("0:00");
				}
			
				if (activity.audioService.isPlaying()) {
					activity.seekBar.postDelayed(activity.progressRunnable, 1000);
				}
			}
			else {
			}
		}
	}
}
