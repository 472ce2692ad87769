/*
 * Copies the service position to the seek bar and time label, and schedules progressRunnable again
 * while playing.
 */
package com.dorvitor.english;

final class ProgressUpdateRunnable14 implements Runnable {
	private final Audio63467 audio; ProgressUpdateRunnable14(final Audio63467 audio) { this.audio=audio; }
	public final void run() { if(audio.audioService != null) if(audio.seekBar != null) { int position = audio.audioService.getPosition();
		// A position of -1 is still passed to setProgress, but the label shows 0:00 instead of a
		// formatted -1.
		if(position != -1) { audio.seekBar.setProgress(position); audio.setCurrentTime(TimeFormatter.format(position)); }
		else { audio.seekBar.setProgress(position); audio.setCurrentTime("0:00"); }
		if(audio.audioService.isPlaying()) audio.seekBar.postDelayed(audio.progressRunnable, 1000L);
	} }
}
