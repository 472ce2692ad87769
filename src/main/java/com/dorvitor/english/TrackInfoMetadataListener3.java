/*
 * Presents loaded metadata. It removes dialog 3, takes the title and comment from the item and the
 * artist, album and year from the metadata, resets scroll, clears the task, then opens dialog 2
 * and logs the event.
 */
package com.dorvitor.english;

final class TrackInfoMetadataListener3 implements MetadataCallback4 {
	final Audio63667 audio;
	final AudioItem item;
	
	TrackInfoMetadataListener3(Audio63667 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		audio.removeDialog(3);
		audio.pendingItem = null;
		audio.infoTitle = item.getTitle();

		// Null metadata leaves artist, album and year empty, so only the title and comment show.
		if (trackMetadata != null) {
			audio.infoArtist = trackMetadata.getArtist();
			audio.infoAlbum = trackMetadata.getAlbum();
			audio.infoYear = trackMetadata.getYear();
		}
		else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		
		audio.infoShoutcast = "";
		audio.infoDescription = item.getComment();
		audio.scrollY = 0;
		audio.showingTrackInfo = true;

		audio.infoTask = null;

		audio.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
