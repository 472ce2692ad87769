/*
 * Receives loaded metadata for an item and opens the track-info dialog with it. Dialog 3 is
 * removed, the title and description come from the item, and artist, album and year come from the
 * metadata. Stream fields are blanked, the scroll resets to the top and the pending task is
 * cleared. Dialog 2 is shown, then an analytics event is logged.
 */
package com.dorvitor.english;

final class ShowMediaMetadataListener implements MetadataCallback4 {
	final Audio63461 audio;
	final AudioItem item;

	ShowMediaMetadataListener(Audio63461 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		audio.removeDialog(3);
		audio.trackInfoItem = null;
		audio.trackInfoTitle = item.getTitle();
		// Null metadata still opens the dialog, with artist, album and year left blank.
		if (metadata != null) {
			audio.trackInfoArtist = metadata.getArtist();
			audio.trackInfoAlbum = metadata.getAlbum();
			audio.trackInfoYear = metadata.getYear();
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getComment();
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.trackInfoTask = null;
		audio.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
