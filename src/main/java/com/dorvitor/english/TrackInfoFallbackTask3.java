/*
 * Shows the info dialog from the item alone. Dialog 3 is removed and the pending item and task are
 * cleared. The item's title and comment fill infoTitle and infoDescription, the other fields are
 * blanked and scroll resets. Dialog 2 opens and an error event is logged.
 */
package com.dorvitor.english;

final class TrackInfoFallbackTask3 implements Runnable {
	final Audio63667 audio;
	final AudioItem item;

	TrackInfoFallbackTask3(Audio63667 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.pendingItem = null;
		audio.infoTask = null;
		audio.infoTitle = item.getTitle();
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoShoutcast = "";
		audio.infoDescription = item.getComment();
		audio.scrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
