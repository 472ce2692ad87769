package com.dorvitor.english;

final class TrackInfoCallbackAlt implements MetadataCallback4 {
	final Audio63621	player;
	final AudioItem					item;

	TrackInfoCallbackAlt(Audio63621 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	/**
	 * Runs when metadata loading ends: removes dialog 3, fills the fields, then shows dialog 2.
	 */
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		player.removeDialog(3);
		player.freeMetadataRetriever();
		player.trackTitle = item.getTitle();
		
		// Null metadata blanks all three fields, so values from an earlier track are not shown.
		if (metadata != null) {
			player.metaTitle = metadata.getYear();
			player.metaArtist = metadata.getArtist();
			player.metaAlbum = metadata.getAlbum();
		} else {
			player.metaTitle = "";
			player.metaArtist = "";
			player.metaAlbum = "";
		}
		
		player.details = "";
		player.location = item.getUri();
		player.createTrackInfoDialog();
		player.trackInfoShowing = true;
		player.abortGettingTrackInfo();
		player.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
