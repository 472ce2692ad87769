/*
 * Copies the playback position into Audio63664's seek bar and time label. It posts seekBarUpdater
 * again after 1000 ms while the service is playing, so the updates stop once playback stops.
 * Without a seek bar it calls updateSeekBar instead.
 */
package com.dorvitor.english;

final class ProgressUpdater10 implements Runnable {

    final Audio63664 audio;

    ProgressUpdater10(final Audio63664 audio) {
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
                    Audio63664.showCurrentTime(audio, Audio63664.formatTime(position));
                }
                else {
                    audio.seekBar.setProgress(position);
                    Audio63664.showCurrentTime(audio, "0:00");
                }
                if (audio.audioService.isPlaying()) {
                    audio.seekBar.postDelayed(audio.seekBarUpdater, 1000);
                }
            }
            else {
                audio.updateSeekBar();
            }
        }
    }
}
