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
	
				// With position -1, access$5600 gets "0:00" instead of access$3000(pos).
				if (pos != -1) {
					audio.seekBar.setProgress(pos);
					Audio63452.access$5600(audio, Audio63452.access$3000(pos));
				}
				else {
					audio.seekBar.setProgress(pos);
					Audio63452.access$5600(audio, "0:00");
				}
		
				// Repeats every second only while playing; after that it stops until posted again.
				if (audio.audioService.isPlaying()) {
					audio.seekBar.postDelayed(audio.progressRunnable, 1000);
				}
			}
			else {
				Audio63452.access$3900();
			}
		}
	}
}
