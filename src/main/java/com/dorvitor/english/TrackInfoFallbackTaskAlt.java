package com.dorvitor.english;

final class TrackInfoFallbackTaskAlt implements Runnable {
	final Audio63621	player;
	final AudioItem					item;
	
	TrackInfoFallbackTaskAlt(Audio63621 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		player.freeMetadataRetriever();
		player.abortGettingTrackInfo();
		player.trackTitle = item.getTitle();
		player.metaTitle = "";
		player.metaArtist = "";
		player.metaAlbum = "";
		player.details = "";
		player.location = item.getUri();
		player.createTrackInfoDialog();
		player.trackInfoShowing = true;
		player.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
