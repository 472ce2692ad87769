/*
 * Each run reads the service position into the seek bar and the time text. It posts itself again
 * after 1000 ms while the service is playing, so the updates stop once playback stops. Without a
 * seek bar it refreshes the controls instead.
 */
package com.dorvitor.english;

/** Task for updating the playback progress while playing (Audio63469). */
final class Audio63469ProgressUpdater implements Runnable {
	final Audio63469 audioPlayer;
	
	Audio63469ProgressUpdater(Audio63469 player) {
		audioPlayer = player;
	}
	
	@Override public final void run() {
		if (audioPlayer.audioService != null) {
			if (audioPlayer.seekBar != null) {
				int position = audioPlayer.audioService.getPosition();
				// -1 means no position: the bar still receives -1, but the text shows 0:00.
				if (position != -1) {
					audioPlayer.seekBar.setProgress(position);
					audioPlayer.setCurrentTimeText(Audio63469.formatTime(position));
				} else {
					audioPlayer.seekBar.setProgress(position);
					audioPlayer.setCurrentTimeText("0:00");
				}
				if (audioPlayer.audioService.isPlaying()) {
					audioPlayer.seekBar.postDelayed(audioPlayer.progressRunnable, 1000);
				}
			} else {
				audioPlayer.refreshPlaybackControls();
			}
		}
	}
}
