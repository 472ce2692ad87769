/*
 * Builds the track info from loaded metadata: it closes the loading dialog, uses the item for the
 * title and comment and the metadata for artist, album and year, then shows dialog 2.
 */
package com.dorvitor.english;

final class TrackInfoLoadedCallbackAlt2 implements MetadataCallback4
{
	final Audio63681 audio;
	final AudioItem item;
	
	TrackInfoLoadedCallbackAlt2(Audio63681 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		// remove loading dialog
		audio.removeDialog(3);
		audio.clearTrackInfoTask();
		// build track info strings
		audio.trackInfoTitle = item.getTitle();
		// If metadata is null, the artist, album and year become empty.
		if (metadata != null) {
			audio.trackInfoArtist = metadata.getArtist();
			audio.trackInfoAlbum = metadata.getAlbum();
			audio.trackInfoYear = metadata.getYear();
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// There is no stream status for this path.
		audio.trackInfoShoutcast = "";
		audio.trackInfoComment = item.getComment();
		// reset scroll position
		audio.resetTrackInfoScroll();
		// show info
		audio.showingTrackInfo = true;
		audio.clearTrackInfoItem();
		audio.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
