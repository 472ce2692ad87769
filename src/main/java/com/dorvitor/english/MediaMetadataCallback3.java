/*
 * Shows loaded metadata for an item: removes dialog 3, fills the activity's track-info fields from
 * the item and, when present, the metadata's album, artist and year, blanks the stream text,
 * resets the scroll, marks the info as showing, clears the pending item and opens dialog 2.
 */
package com.dorvitor.english;

final class MediaMetadataCallback3 implements MetadataCallback4 {

	MediaMetadataCallback3 (Audio63632 audio63632, AudioItem audioItem) {
		activity = audio63632;
		item = audioItem;
	}

	public void onMetadataLoaded (TrackMetadata metadata) {

		activity.removeDialog(3);

		activity.clearTrackInfoTask(activity);

		activity.trackInfoTitle = item.getTitle();

		// A null result still opens the dialog, with album, artist and year left blank.
		if (metadata != null) {
			activity.trackInfoAlbum = metadata.getAlbum();
			activity.trackInfoArtist = metadata.getArtist();
			activity.trackInfoYear = metadata.getYear();
		} else {
			activity.trackInfoAlbum = "";
			activity.trackInfoArtist = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoComment = item.getComment();

		activity.resetTrackInfoScroll(activity);

		activity.showingTrackInfo = true;

		// The pending item is cleared just before dialog 2 is shown.
		activity.clearTrackInfoItem(activity);
		activity.showDialog(2);

		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");

	}

	private final Audio63632 activity;

	private final AudioItem item;

}
