/*
 * Copies the playback position into Audio63665's seek bar and time label. It posts seekUpdater
 * again after 1000 ms while the service is playing, so the updates stop once playback stops.
 * Without a seek bar it calls updateSeekBar instead.
 */
package com.dorvitor.english;

final class ProgressUpdater23 implements Runnable {

    final Audio63665 audio;

    ProgressUpdater23(final Audio63665 audio) {
        this.audio = audio;
    }

    public final void run() {
        if (audio.audioService != null) {
            if (audio.seekBar != null) {
                int position = audio.audioService.getPosition();
                // A position of -1 is still written to the bar, but the label shows 0:00 instead
                // of a formatted -1.
                if (position != -1) {
                    audio.seekBar.setProgress(position);
                    Audio63665.showCurrentTime(audio, Audio63665.formatTime(position));
                }
                else {
                    audio.seekBar.setProgress(position);
                    Audio63665.showCurrentTime(audio, "0:00");
                }
                if (audio.audioService.isPlaying()) {
                    audio.seekBar.postDelayed(audio.seekUpdater, 1000);
                }
            }
            else {
                audio.updateSeekBar();
            }
        }
    }
}
