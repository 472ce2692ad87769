package com.dorvitor.english;

/* Runnable object to process progress updates in the seek bar 
 * and current time text view (secondary activity).
 */
final class SecondaryProgressRunnable implements Runnable {
	private final Audio63619 activity;
	
	SecondaryProgressRunnable(Audio63619 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		if (activity.audioService != null) {
			if (activity.seekBar != null) {
				int progress = activity.audioService.getPosition();
				// -1 means no position; ProgressBar clamps it to 0 and the label reads 0:00.
				if (progress != -1) {
					activity.seekBar.setProgress(progress);
					activity.setCurrentTimeText(TimeFormatter.format(progress));
				} else {
					activity.seekBar.setProgress(progress);
					activity.setCurrentTimeText("0:00");
				}
				// Reschedules itself every second only while playing; once playback stops, the
				// loop ends until posted again.
				if (activity.audioService.isPlaying() == true) {
					activity.seekBar.postDelayed(activity.progressRunnable, 1000L);
				}
			} else {
				// With no seek bar, nothing is rescheduled from here.
				activity.updateSeekBar();
			}
		}
	}
}
