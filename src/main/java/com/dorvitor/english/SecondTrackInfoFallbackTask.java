/*
 * Shows the info dialog from the item alone. Dialog 3 is removed and the task and item references
 * are cleared. Title and comment come from the item, the other fields are blanked and scroll
 * resets. Dialog 2 opens and an AssetFileDescriptor error event is logged.
 */
package com.dorvitor.english;

final class SecondTrackInfoFallbackTask implements Runnable {
	final Audio63668 audio;
	final AudioItem item;

	SecondTrackInfoFallbackTask(Audio63668 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.trackInfoItem = null;
		audio.infoTitle = item.getTitle();
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoShoutcast = "";
		audio.infoComment = item.getComment();
		audio.scrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
