package com.dorvitor.english;

/**
 * Shows the playing position of Audio63644, and runs again a second later while playing.
 */
final class Audio63644ProgressTask implements Runnable {

    final Audio63644 activity;

    Audio63644ProgressTask(Audio63644 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.audioService != null && activity.seekBar != null) {
            int position = Math.max(activity.audioService.getPosition(), 0);
            activity.seekBar.setProgress(position);
            activity.setCurrentTime(TimeFormatter.format(position));
            if (activity.audioService.isPlaying()) {
                activity.seekBar.postDelayed(this, 1000);
            }
        }
    }

}
