/*
 * When metadata for an item arrives, closes dialog 3, fills the activity's track-info fields from
 * the item and the metadata, and shows dialog 2.
 */
package com.dorvitor.english;

final class ShowMetadataInfoListener implements MetadataCallback4 {
	private final Audio63630 activity;
	private final AudioItem item;
	
	ShowMetadataInfoListener(Audio63630 audiobrowse, AudioItem item) {
		this.activity = audiobrowse;
		this.item = item;
	}

	@Override
	public void onMetadataLoaded(TrackMetadata metadata) {
		activity.removeDialog(3);
		Audio63630.clearTrackInfoTask(activity);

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
		Audio63630.resetTrackInfoScrollY(activity);

		// Show dialog again
		activity.showingTrackInfo = true;
		// Task and item are both cleared before showDialog(2), so no in-flight lookup is recorded
		// once the dialog appears.
		Audio63630.clearTrackInfoItem(activity);
		activity.showDialog(2);

		// Track analytics event
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
