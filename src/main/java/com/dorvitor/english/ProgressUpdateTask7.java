package com.dorvitor.english;

final class ProgressUpdateTask7 implements Runnable {
	final Audio63668 audio;

	ProgressUpdateTask7(Audio63668 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		if (audio.audioService != null) {
			if (audio.seekBar != null) {
				int pos = audio.audioService.getPosition();
	
				// With position -1, the time shows "0:00" instead of the formatted position.
				if (pos != -1) {
					audio.seekBar.setProgress(pos);
					audio.setCurrentTime(TimeFormatter.format(pos));
				}
				else {
					audio.seekBar.setProgress(pos);
					audio.setCurrentTime("0:00");
				}
		
				// Repeats every second only while playing; after that it stops until posted again.
				if (audio.audioService.isPlaying()) {
					audio.seekBar.postDelayed(audio.progressUpdater, 1000);
				}
			}
			else {
				// Nothing to show without the seek bar.
			}
		}
	}
}
