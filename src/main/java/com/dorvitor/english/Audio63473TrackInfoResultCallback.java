package com.dorvitor.english;

/**
 * Fills the track info from the file's tags (title from the item) and shows the track info
 * dialog. Without tags, artist, album and year stay empty.
 */
final class Audio63473TrackInfoResultCallback implements MetadataCallback4 {
	final Audio63473 activity;
	final AudioItem item;

	Audio63473TrackInfoResultCallback(Audio63473 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		activity.removeDialog(3);
		activity.gettingTrackInfoItem = null;
		activity.trackInfoTitle = item.getTitle();
		if (metadata != null) {
			activity.trackInfoArtist = metadata.getArtist();
			activity.trackInfoAlbum = metadata.getAlbum();
			activity.trackInfoYear = metadata.getYear();
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getComment();
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.trackInfoAsyncTask = null;
		activity.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
