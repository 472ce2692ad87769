/*
 * Completes a metadata load. It closes wait dialog 3 and writes the item's title and URI with the
 * loaded artist, album and year into the player. It then calls updateTrackInfoFields and shows
 * dialog 2.
 */
package com.dorvitor.english;

/** Shows the track info dialog once the track metadata has been loaded (Audio63469). */
final class Audio63469MetadataCallback implements MetadataCallback4 {
	final Audio63469 audioPlayer;
	final AudioItem item;
	
	Audio63469MetadataCallback(Audio63469 player, AudioItem item) {
		this.audioPlayer = player;
		this.item = item;
	}
	
	@Override public void onMetadataLoaded(TrackMetadata metadata) {
		audioPlayer.removeDialog(3);
		audioPlayer.clearPendingItem();
		audioPlayer.trackInfoTitle = item.getTitle();
		// A null result still opens the dialog, with artist, album and year blank.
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
		audioPlayer.trackInfoUrl = item.getUri();
		audioPlayer.updateTrackInfoFields();
		audioPlayer.showingTrackInfo = true;
		// The task is cleared only after the fields are set, so the wait dialog's cancel listener
		// still sees a running task until this point.
		audioPlayer.clearInfoTask();
		audioPlayer.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
