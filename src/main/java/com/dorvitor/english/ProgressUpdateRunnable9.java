package com.dorvitor.english;

final class ProgressUpdateRunnable9 implements Runnable {
	final Audio63452 audio;
	
	ProgressUpdateRunnable9(Audio63452 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		if (audio.audioService != null) {
			if (audio.seekBar != null) {
				int pos = audio.audioService.getPosition();
	
				// With position -1, the label shows "0:00" instead of the formatted position.
				if (pos != -1) {
					audio.seekBar.setProgress(pos);
					audio.setTimeCurrent(TimeFormatter.format(pos));
				}
				else {
					audio.seekBar.setProgress(pos);
					audio.setTimeCurrent("0:00");
				}
		
				// Repeats every second only while playing; after that it stops until posted again.
				if (audio.audioService.isPlaying()) {
					audio.seekBar.postDelayed(audio.progressRunnable, 1000);
				}
			}
			else {
				// Without a seek bar there is nothing to update.
			}
		}
	}
}
