package com.dorvitor.english;

/**
 * Failure path for loading metadata. The same info dialog is shown, filled only from the item's
 * title and description.
 */
final class SecondaryTrackInfoErrorTask implements Runnable {
	
	final Audio63645 audio;
	final AudioItem item;
	
	SecondaryTrackInfoErrorTask(Audio63645 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio63645.access$4400(audio);
		Audio63645.access$5100(audio);
		audio.infoTitle = this.item.getTitle();
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoShoutcast = "";
		audio.infoDescription = this.item.getDescription();
		Audio63645.access$4800(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
