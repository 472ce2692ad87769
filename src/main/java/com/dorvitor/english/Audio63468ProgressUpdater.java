package com.dorvitor.english;

/** Task for updating the playback progress while playing (Audio63468). */
final class Audio63468ProgressUpdater implements Runnable {
	final Audio63468 audioPlayer;
	
	Audio63468ProgressUpdater(Audio63468 player) {
		audioPlayer = player;
	}
	
	@Override public final void run() {
		if (audioPlayer.audioService != null) {
			if (audioPlayer.seekBar != null) {
				int position = audioPlayer.audioService.getPosition();
				// A position of -1 shows 0:00 as text, but the bar is still given -1.
				if (position != -1) {
					audioPlayer.seekBar.setProgress(position);
					audioPlayer.setCurrentTimeText(TimeFormatter.format(position));
				} else {
					audioPlayer.seekBar.setProgress(position);
					audioPlayer.setCurrentTimeText("0:00");
				}
				// Reschedules itself only while playing, so updates stop when playback halts and
				// must be started again.
				if (audioPlayer.audioService.isPlaying()) {
					audioPlayer.seekBar.postDelayed(audioPlayer.progressRunnable, 1000);
				}
			} else {
				// Without a seek bar there is nothing to update.
			}
		}
	}
}
