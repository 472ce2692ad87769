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
	
				// With position -1, access$5600 gets "0:00" instead of access$3000(pos).
				if (pos != -1) {
					audio.seekBar.setProgress(pos);
					Audio63668.access$5600(audio, Audio63668.access$3000(pos));
				}
				else {
					audio.seekBar.setProgress(pos);
					Audio63668.access$5600(audio, "0:00");
				}
		
				// Repeats every second only while playing; after that it stops until posted again.
				if (audio.audioService.isPlaying()) {
					audio.seekBar.postDelayed(audio.progressUpdater, 1000);
				}
			}
			else {
				Audio63668.access$3900();
			}
		}
	}
}
