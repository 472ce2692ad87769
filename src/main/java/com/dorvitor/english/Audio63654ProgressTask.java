package com.dorvitor.english;

/**
 * Shows the playing position of Audio63654, and runs again a second later while playing.
 */
final class Audio63654ProgressTask implements Runnable {

    final Audio63654 activity;

    Audio63654ProgressTask(Audio63654 activity) {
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
