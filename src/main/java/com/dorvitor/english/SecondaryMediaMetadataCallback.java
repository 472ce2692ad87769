/*
 * Fills the secondary activity's track info from loaded tags and opens dialog 2. The title and
 * description always come from the item, and a null TrackMetadata leaves artist, album and year
 * empty.
 */
package com.dorvitor.english;

/* Use metadata callback to process metadata/tags, if available.
 * Processes a TrackMetadata object as its input data 
 * (secondary activity).
 */
final class SecondaryMediaMetadataCallback implements MetadataCallback4 {
	private final Audio63619 activity;
	private final AudioItem item;
	
	SecondaryMediaMetadataCallback(Audio63619 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata data) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.getTitle();
		// Only these three fields depend on data; the Shoutcast text is cleared either way.
		if (data != null) {
			activity.trackInfoArtist = data.getArtist();
			activity.trackInfoAlbum = data.getAlbum();
			activity.trackInfoYear = data.getYear();
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getComment();
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		// The pending item is cleared just before the dialog opens, after every field it shows has
		// been set.
		activity.pendingTrackInfoItem = null;
		activity.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
