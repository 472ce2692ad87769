/*
 * Copies the player's position to the seek bar and the time text. While playing, it reposts
 * activity.progressRunnable every 1000 ms, so the cycle ends once playback stops. With no service,
 * nothing happens.
 */
package com.dorvitor.english;

final class ProgressUpdater5 implements Runnable {

	final Audio63646 activity;
	
	// Constructor
	
	ProgressUpdater5(Audio63646 activity) {
        this.activity = activity;
    }
	
    // Event handlers and callbacks
	
	@Override
    public void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                int position = activity.audioService.getPosition();

                // A position of -1 still goes to the seek bar, but the text shows 0:00 instead of
                // a formatted time.
                if (position != -1) {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                	activity.seekBar.setProgress(position);
                    activity.setCurrentTimeText("0:00");
                }

                if (activity.audioService.isPlaying()) {
                    activity.seekBar.postDelayed(activity.progressRunnable, 1000);
                }
            } else {
                // With no seek bar, nothing is updated or rescheduled.
                Audio63646.isAutoResumeEnabled();
            }
        }
    }
}
