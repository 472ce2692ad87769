/*
 * Opens the info dialog using only the item's title and comment when metadata cannot be read. It
 * closes dialog 3, clears the pending task and item, blanks the metadata fields and shows dialog
 * 2.
 */
package com.dorvitor.english;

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
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;
		audio.infoTitle = this.item.getTitle();
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoShoutcast = "";
		audio.infoDescription = this.item.getComment();
		// Reset so the dialog opens scrolled to the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
