/*
 * Receives the result of a metadata load for one item. It swaps the wait dialog 3 for the
 * track-info dialog 2 after writing the item's title and comment plus the loaded artist, album and
 * year into the player's shared track-info fields.
 */
package com.dorvitor.english;

/** Shows the track info dialog once the track metadata has been loaded (Audio63468). */
final class Audio63468MetadataCallback implements MetadataCallback4 {
	final Audio63468 audioPlayer;
	final AudioItem item;
	
	Audio63468MetadataCallback(Audio63468 player, AudioItem item) {
		this.audioPlayer = player;
		this.item = item;
	}
	
	@Override public void onMetadataLoaded(TrackMetadata metadata) {
		audioPlayer.removeDialog(3);
		audioPlayer.pendingTrackInfoItem = null;
		audioPlayer.trackInfoTitle = item.getTitle();
		// A null result still shows the dialog, with blank artist, album and year.
		if (metadata != null) {
			audioPlayer.trackInfoArtist = metadata.getArtist();
			audioPlayer.trackInfoAlbum = metadata.getAlbum();
			audioPlayer.trackInfoYear = metadata.getYear();
		} else {
			audioPlayer.trackInfoArtist = "";
			audioPlayer.trackInfoAlbum = "";
			audioPlayer.trackInfoYear = "";
		}
		audioPlayer.trackInfoShoutcast = "";
		audioPlayer.trackInfoDescription = item.getComment();
		audioPlayer.trackInfoScrollY = 0;
		audioPlayer.showingTrackInfo = true;
		// Once metadataTask is null, the wait dialog's cancel listener has no task to cancel, so
		// the load counts as finished.
		audioPlayer.metadataTask = null;
		audioPlayer.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
