/*
 * Copies the service's playback position into the seek bar and the current-time text on each run.
 * While the service reports playing, it re-posts audio.progressRunnable on the seek bar after 1000
 * ms, so updates stop on their own once playback stops. Nothing happens without a service or seek
 * bar.
 */
package com.dorvitor.english;

final class ProgressUpdateRunnable8 implements Runnable {

    final Audio63662 audio;

    ProgressUpdateRunnable8(final Audio63662 a)
    {
        audio = a;
    }

    @Override
    public void run()
    {
        if (audio.audioService != null) {
            if (audio.seekBar != null) {
                int position = audio.audioService.getPosition();
                // A position of -1 still goes to the seek bar, but the time text shows 0:00
                // instead of a formatted value.
                if (position != -1) {
                    audio.seekBar.setProgress(position);
                    audio.setCurrentTime(TimeFormatter.format(position));
                } else {
                    audio.seekBar.setProgress(position);
                    audio.setCurrentTime("0:00");
                }

                if (audio.audioService.isPlaying()) {
                    // Continue update cycle:
                    audio.seekBar.postDelayed(audio.progressRunnable, 1000L);
                }

            } else {
            }
        }
    }

}
