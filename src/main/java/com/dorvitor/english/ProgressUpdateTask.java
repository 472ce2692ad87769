/*
 * Refreshes the progress bar and time label from the audio service's position. It reposts
 * player.progressRunnable one second later only while audio is playing, so the updates stop when
 * playback stops.
 */
package com.dorvitor.english;

final class ProgressUpdateTask implements Runnable {
	final Audio63620 player;
	
	ProgressUpdateTask(Audio63620 player) {
		this.player = player;
	}

	@Override
	public final void run() {
		if (player.audioService == null)
			return;

		if (player.progressBar != null) {
			int position = player.audioService.getPosition();
			
			// A position of -1 is still written to the bar as is, while the label shows 0:00.
			if (position != -1) {
				player.progressBar.setProgress(position);
				player.setTimeText(TimeFormatter.format(position));
			} else {
				player.progressBar.setProgress(position);
				player.setTimeText("0:00");
			}
			
			if (player.audioService.isPlaying())
				player.progressBar.postDelayed(player.progressRunnable, 1000);
		} else {
			Audio63620.logDebug();
		}
	}
}
