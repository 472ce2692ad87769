/*
 * Opens the info dialog using only the item's own title and comment when its metadata cannot be
 * read. It closes dialog 3, clears the pending lookup, blanks the metadata fields and shows dialog
 * 2.
 */
package com.dorvitor.english;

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
		audio.trackForInfo = null;
		audio.infoLoader = null;
		audio.infoTitle = this.item.getTitle();
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoShoutcast = "";
		audio.infoDescription = this.item.getComment();
		// Reset so the dialog opens scrolled to the top.
		audio.infoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
