/*
 * Seek-bar ticker for Audio63625: each run copies the service's position into the seek bar and
 * time label. While playing, it reposts the activity's seekBarUpdater one second later, so the
 * updates stop on their own when playback stops.
 */
package com.dorvitor.english;

final class PlaybackProgressTask implements Runnable {

    private final Audio63625 audio;

    PlaybackProgressTask(Audio63625 audio2) { this.audio = audio2; }

    public void run() {
        if (audio.audioService != null) {
            if (audio.seekBar != null) {
                int pos = audio.audioService.getPosition();
                // -1 marks a position the service cannot report; the label then shows 0:00.
                if (pos != -1) {
                    audio.seekBar.setProgress(pos);
                    audio.setCurrentTime(TimeFormatter.format(pos));
                } else {
                    // fallback if position is unsupported
                    audio.seekBar.setProgress(pos);
                    audio.setCurrentTime("0:00");
                }
                if (audio.audioService.isPlaying()) {
                    audio.seekBar.postDelayed(audio.seekBarUpdater, 1000);
                }
                return;
            }
            Audio63625.isFirstRun();
        }
    }
}
