package com.dorvitor.english;

/**
 * Fills the track info fields from a track's metadata, then swaps dialog 3 for dialog 2.
 */
final class Audio63633MetadataCallback implements MetadataCallback4 {

	Audio63633MetadataCallback (Audio63633 audio63633, AudioItem audioItem) {
		activity = audio63633;
		item = audioItem;
	}

	/**
	 * Title and description always come from the item. Missing metadata leaves artist, album and
	 * year empty rather than null.
	 */
	public void onMetadataLoaded (TrackMetadata metadata) {

		activity.removeDialog(3);

		activity.trackInfoTask = null;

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

		// File metadata has no stream statistics.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getComment();

		activity.trackInfoScrollY = 0;

		activity.showingTrackInfo = true;

		activity.trackInfoItem = null;

		activity.showDialog(2);

		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");

	}

	private final Audio63633 activity;

	private final AudioItem item;

}
