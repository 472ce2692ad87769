/*
 * Pushes the service's position into the seek bar and the time text, and reposts
 * activity.progressUpdater after 1000 ms only while playing. With no service or no seek bar it
 * does nothing and does not repost.
 */
package com.dorvitor.english;

final class ProgressUpdateTask8 implements Runnable {
    @Override
    public final void run() {
        if (activity.audioService == null) {
            // do nothing
        } else if (!(activity.seekBar != null)) {
        } else {
        	int position;
        	position = activity.audioService.getPosition();
	        // A position of -1 still reaches the bar unchanged, but the text shows 0:00.
	        if (!(position != -1)) {
	        	activity.seekBar.setProgress(position);
	            activity.setCurrentTimeText("0:00");
	        } else {
	        	activity.seekBar.setProgress(position);
	            activity.setCurrentTimeText(TimeFormatter.format(position));
	        }
	
	        if (activity.audioService.isPlaying()) {
	            activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
	        }
        }
    }

    ProgressUpdateTask8(Audio63669 activity) {
        this.activity = activity;
    }

    final Audio63669 activity;
}
