/*
 * Copies the service's playback position into Audio63642's seek bar and time text. While playing,
 * it reposts on the seek bar every 1000 ms, so the display updates once a second; once playback
 * stops, the loop ends until something posts it again.
 */
package com.dorvitor.english;

final class AudioProgressRunnable implements Runnable
{
    final Audio63642 audio;
    
    AudioProgressRunnable(final Audio63642 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        if (this.audio.audioService != null) {
            if (this.audio.seekBar != null) {
                final int position = this.audio.audioService.getPosition();
                // A position of -1 still goes to the bar, and the text shows "0:00".
                if (position != -1) {
                    this.audio.seekBar.setProgress(position);
                    this.audio.setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    this.audio.seekBar.setProgress(position);
                    this.audio.setCurrentTime("0:00");
                }
                if (this.audio.audioService.isPlaying()) {
                    // Posts the runnable held in progressRunnable, so the loop continues only
                    // through that field.
                    this.audio.seekBar.postDelayed(this.audio.progressRunnable, 1000L);
                }
            }
            else {
                Audio63642.isLoggingEnabled();
            }
        }
    }
}
