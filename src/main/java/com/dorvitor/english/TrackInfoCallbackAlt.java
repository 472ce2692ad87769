/*
 * Receives loaded metadata, fills the player's track info fields and shows dialog 2 after closing
 * dialog 3. Null metadata leaves year, artist and album empty, and the description is always the
 * item's URI.
 */
package com.dorvitor.english;

final class TrackInfoCallbackAlt implements MetadataCallback4 {
	final Audio63621	player;
	final AudioItem					item;

	TrackInfoCallbackAlt(Audio63621 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		player.removeDialog(3);
		// Clearing the task here means a later cancel listener finds no task to stop.
		player.clearTrackInfoTask();
		player.trackTitle = item.getTitle();
		
		if (metadata != null) {
			player.trackYear = metadata.getYear();
			player.metaArtist = metadata.getArtist();
			player.metaAlbum = metadata.getAlbum();
		} else {
			player.trackYear = "";
			player.metaArtist = "";
			player.metaAlbum = "";
		}
		
		player.trackShoutcast = "";
		player.trackDescription = item.getUri();
		player.resetTrackInfoScroll();
		player.trackInfoShowing = true;
		player.clearTrackInfoItem();
		player.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
