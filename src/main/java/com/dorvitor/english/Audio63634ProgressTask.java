package com.dorvitor.english;

/**
 * Shows the playing position of Audio63634, and runs again a second later while playing.
 */
final class Audio63634ProgressTask implements Runnable {

    final Audio63634 activity;

    Audio63634ProgressTask(Audio63634 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.audioService != null && activity.seekBar != null) {
            int position = Math.max(activity.audioService.getPosition(), 0);
            activity.seekBar.setProgress(position);
            activity.setTimeText(TimeFormatter.format(position));
            if (activity.audioService.isPlaying()) {
                activity.seekBar.postDelayed(this, 1000);
            }
        }
    }

}
