/*
 * Takes loaded metadata for one item and fills the activity's track-info fields. It removes dialog
 * 3 and clears trackInfoItem first, then shows dialog 2 and records an analytics event.
 */
package com.dorvitor.english;

final class MetadataInfoLoader implements MetadataCallback4 {
	final Audio63479 activity;
	final AudioItem item;
	
	MetadataInfoLoader(Audio63479 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		activity.removeDialog(3);
		activity.trackInfoItem = null;
		
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoShoutcast = "";
		
		// Null metadata leaves artist, album and year empty. The status text is always empty on
		// this path.
		if (metadata != null) {
			activity.trackInfoArtist = metadata.getArtist();
			activity.trackInfoAlbum = metadata.getAlbum();
			activity.trackInfoYear = metadata.getYear();
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		activity.trackInfoDescription = item.getComment();
		
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.trackInfoTask = null;
		activity.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
	}	
}
