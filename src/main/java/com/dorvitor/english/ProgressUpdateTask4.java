/*
 * Copies the service's playback position into the seek bar and current-time text, then reposts
 * progressTicker one second later while playing; it does nothing without a service and calls
 * startProgressTicker when the seek bar is missing.
 */
package com.dorvitor.english;

final class ProgressUpdateTask4 implements Runnable {

    final Audio63648 audio;

    ProgressUpdateTask4(Audio63648 audio)
    {
        this.audio = audio;
    }

    @Override
    public void run() {
        if (audio.audioService != null) {
            int position;
            if (audio.seekBar != null) {
                position = audio.audioService.getPosition();
                // A position of -1 still goes to the seek bar, but the text shows 0:00 instead of
                // a formatted value.
                if (position != -1) {
                    audio.seekBar.setProgress(position);
                    Audio63648.setCurrentTime(audio, Audio63648.formatTime(position));
                } else {
                    audio.seekBar.setProgress(position);
                    Audio63648.setCurrentTime(audio, "0:00");
                }
                if (audio.audioService.isPlaying()) {
                    // Allow updates every second during playback
                    audio.seekBar.postDelayed(audio.progressTicker, 1000);
                }
            } else {
                Audio63648.startProgressTicker();
            }
        }
    }

}
