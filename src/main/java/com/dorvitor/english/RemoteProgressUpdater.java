package com.dorvitor.english;

// Used to update the seekbar until playback finishes
final class RemoteProgressUpdater implements Runnable {
    // References
    final Audio63660 audio;   // Audio activity reference

    RemoteProgressUpdater(Audio63660 activity) {
        audio = activity;
    }

    /**
     * Reposts itself every 1000 ms only while the service reports playing. Once paused or stopped,
     * the loop ends until it is posted again. A position of -1 is shown as 0:00. A null service or
     * seek bar also ends the loop.
     */
    @Override
    public final void run() {
        if (audio.audioService != null) {
            if (audio.seekBar != null) {
                // Get the playback position
                int position = audio.audioService.getPosition();

                // Update the UI
                if (position != -1) {
                    audio.seekBar.setProgress(position);

                    // Format the progress text
                    audio.setCurrentTimePosition(TimeFormatter.format(position));

                } else {
                    audio.seekBar.setProgress(position);
                    audio.setCurrentTimePosition("0:00");
                }

                // Conditionally schedule the next playback position update
                if (audio.audioService.isPlaying()) {
                    audio.seekBar.postDelayed(audio.seekUpdater, 1000);
                }

            } else {
            }
        }
    }
}
