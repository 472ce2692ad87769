package com.dorvitor.english;

/**
 * Runs when metadata loading fails. It shows the same info dialog using only the item's own title
 * and description.
 */
final class TrackInfoErrorTask3 implements Runnable {
	
	final Audio63644 audio;
	final AudioItem item;
	
	TrackInfoErrorTask3(Audio63644 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio63644.access$4400(audio);
		Audio63644.access$5100(audio);
		audio.infoTitle = this.item.getTitle();
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoShoutcast = "";
		audio.infoDescription = this.item.getDescription();
		Audio63644.access$4800(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
