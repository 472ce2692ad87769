/*
 * Shows the track-info dialog once metadata has loaded. It closes dialog 3, copies artist, album
 * and year, takes title and comment from the item, resets scroll, shows dialog 2 and logs an
 * event.
 */
package com.dorvitor.english;

final class MetadataTrackInfoCallback implements MetadataCallback4 {
	private final AudioItem item; private final Audio63467 audio;
	MetadataTrackInfoCallback(final Audio63467 audio, final AudioItem item) { this.audio=audio; this.item=item; }

	public final void onMetadataLoaded(TrackMetadata metadata) {
		audio.removeDialog(3); audio.trackInfoItem = null;
		audio.trackTitle = item.getTitle();
		// A null result still opens the dialog, with artist, album and year left empty.
		if(metadata != null) {
			audio.trackArtist = metadata.getArtist(); audio.trackAlbum = metadata.getAlbum(); audio.trackYear = metadata.getYear();
		} else { audio.trackArtist = ""; audio.trackAlbum = ""; audio.trackYear = ""; }
		audio.trackShoutcast = ""; audio.trackDescription = item.getComment(); audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true; audio.infoTask = null; audio.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
