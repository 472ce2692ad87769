package com.dorvitor.english;

// Updates the current time position of the currently
// loaded media item on the seek bar!
final class ProgressUpdateRunnable implements Runnable {

    final Audio63499 activity;

    ProgressUpdateRunnable(final Audio63499 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {

        if (activity.audioService != null) {

            if (activity.seekBar != null) {
                final int seekPos = activity.audioService.getPosition();

                // The service reports -1 when there is no position, and the label then shows 0:00.
                if (seekPos != -1) {
                    activity.seekBar.setProgress(seekPos);
                    activity.setSeekTime(Audio63499.generateTimeString(seekPos));
                } else {
                    // No position yet.
                    activity.seekBar.setProgress(seekPos);
                    activity.setSeekTime("0:00");
                }

                // If we are still playing, then update again
                // in one second.
                if (activity.audioService.isPlaying()) {
                    // Reposts itself only while playing, so once playback stops the loop ends
                    // until it is posted again.
                    activity.seekBar.postDelayed(activity.progressRunnable, 1000);
                }
            } else {
                activity.refreshPlaybackControls();
            }

        }
    }

}
