/*
 * Sets the seek bar and elapsed-time label from the player position and, while the player is
 * playing, posts progressUpdater on the seek bar again after 1000 ms.
 */
package com.dorvitor.english;

final class ProgressUpdateTask9 implements Runnable {
    final Audio63675 activity;
    ProgressUpdateTask9(Audio63675 host) { activity = host; }
        
    public final void run() {
        if (activity.audioService == null) return;
        if (activity.seekBar != null) {
            int elapsed = activity.audioService.getPosition();
            // A position of -1 still goes to the seek bar, but the label shows 0:00 rather than a
            // formatted -1.
            if (elapsed != -1) {
                activity.seekBar.setProgress(elapsed);
                activity.setCurrentTimeText(TimeFormatter.format(elapsed));
            } else {
                activity.seekBar.setProgress(elapsed);
                activity.setCurrentTimeText("0:00");
            }
            if (activity.audioService.isPlaying())
                activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
        } else {
        }
    }
}
