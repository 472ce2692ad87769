/*
 * Takes loaded metadata for an item, removes dialog 3, fills the trackInfo fields and location on
 * Audio63471, then shows dialog 2.
 */
package com.dorvitor.english;

final class TrackInfoMetadataCallback4 implements MetadataCallback4 {
	final Audio63471 activity;
	final AudioItem item;

	TrackInfoMetadataCallback4(Audio63471 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		activity.removeDialog(3);

		activity.clearPendingItem();

		activity.trackInfoTitle = item.getTitle();
		// Null metadata gives empty artist, album and year instead of failing; the title and
		// location always come from the item.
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
		activity.trackInfoLocation = item.getUri();
		activity.populateTrackInfo();
		activity.showingTrackInfo = true;
		// The task is cleared only after populateTrackInfo and right before showDialog(2), so no
		// task is held once the dialog is shown.
		activity.clearInfoTask();
		activity.showDialog(2);

		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
