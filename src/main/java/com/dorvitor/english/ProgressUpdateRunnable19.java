/*
 * Copies the playback service's position into the seek bar and time label. It then reposts
 * audio.progressRunnable one second later for as long as the service reports playing, which keeps
 * the ticker going until playback stops. Nothing happens, and nothing is reposted, without a
 * service or a seek bar.
 */
package com.dorvitor.english;

final class ProgressUpdateRunnable19 implements Runnable {

    final Audio63485 audio;

    ProgressUpdateRunnable19(Audio63485 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        if (audio.audioService != null) {
            if (audio.seekBar != null) {
                // Update progress bar position and current time display
                int position = audio.audioService.getPosition();
                // -1 means there is no position. The bar still receives -1, but the label is set
                // to 0:00 instead of formatting -1.
                if (position != -1) {
                    audio.seekBar.setProgress(position);
                    audio.setCurrentTime(TimeFormatter.format(position));
                } else {
                    // Reset position when stopped
                    audio.seekBar.setProgress(position);
                    audio.setCurrentTime("0:00");
                }

                // Continue updating if still playing
                if (audio.audioService.isPlaying()) {
                    audio.seekBar.postDelayed(audio.progressRunnable, 1000L);
                }
            } else {
            }
        }
    }
}
