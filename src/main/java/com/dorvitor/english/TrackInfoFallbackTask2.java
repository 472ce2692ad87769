package com.dorvitor.english;

final class TrackInfoFallbackTask2 implements Runnable {
	final Audio63620	player;
	final AudioItem					item;
	
	TrackInfoFallbackTask2(Audio63620 player, AudioItem item) {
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
