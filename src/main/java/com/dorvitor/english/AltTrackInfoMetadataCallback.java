/*
 * Takes loaded metadata for an item, removes dialog 3, fills the trackInfo fields on Audio63472
 * and shows dialog 2.
 */
package com.dorvitor.english;

final class AltTrackInfoMetadataCallback implements MetadataCallback4 {
	final Audio63472 activity;
	final AudioItem item;

	AltTrackInfoMetadataCallback(Audio63472 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		activity.removeDialog(3);

		activity.trackInfoItem = null;

		activity.trackInfoTitle = item.getTitle();
		// A null metadata gives empty artist, album and year rather than a failure; the title and
		// description always come from the item.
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
		// trackInfoTask is cleared just before showDialog(2), so no task reference remains once
		// the dialog is shown.
		activity.trackInfoTask = null;
		activity.showDialog(2);

		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
