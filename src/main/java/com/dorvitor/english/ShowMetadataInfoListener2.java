/*
 * When metadata for an item arrives, closes dialog 3, fills the activity's track-info fields from
 * the item and the metadata, and shows dialog 2.
 */
package com.dorvitor.english;

final class ShowMetadataInfoListener2 implements MetadataCallback4 {
	private final Audio63631 activity;
	private final AudioItem item;
	
	ShowMetadataInfoListener2(Audio63631 audiobrowse, AudioItem item) {
		this.activity = audiobrowse;
		this.item = item;
	}

	@Override
	public void onMetadataLoaded(TrackMetadata metadata) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;

		// Update track info dialog values.
		activity.trackInfoTitle = item.getTitle();
		// Null metadata leaves artist, album and year blank, so values from an earlier track don't
		// linger.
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

		// Update track details.
		activity.trackInfoDescription = item.getComment();
		activity.trackInfoScrollY = 0;

		// Show dialog again
		activity.showingTrackInfo = true;
		// Task and pending item are both cleared before showDialog(2), so no in-flight lookup is
		// recorded once the dialog appears.
		activity.pendingItem = null;
		activity.showDialog(2);

		// Track analytics event
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
