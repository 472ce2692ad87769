/*
 * Moves the seek bar and current-time text to the service's playback position. While the service
 * is playing, it reposts the screen's updateSeekBar runnable one second later, so the refresh
 * repeats only during playback.
 */
package com.dorvitor.english;

final class ProgressUpdater implements Runnable {
    private final Audio63500 audio;

    ProgressUpdater(Audio63500 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        if (audio.audioService != null) {
            if (audio.seekBar != null) {
                int audioPosition = audio.audioService.getPosition();
                // A position of -1 is still passed to setProgress, but the time text shows 0:00.
                if (audioPosition != -1) {
                    audio.seekBar.setProgress(audioPosition);
                    Audio63500.showCurrentTime(audio, Audio63500.formatTime(audioPosition));
                } else {
                    audio.seekBar.setProgress(audioPosition);
                    Audio63500.showCurrentTime(audio, "0:00");
                }
                if (audio.audioService.isPlaying()) {
                    audio.seekBar.postDelayed(audio.updateSeekBar, 1000);
                }
            } else {
                Audio63500.isFirstRun();
            }
        }
    }
}
