/*
 * Turns a metadata result into the track info texts: it closes the loading dialog, takes the title
 * and comment from the item and the artist, album and year from the metadata, then shows dialog 2.
 */
package com.dorvitor.english;

final class TrackInfoLoadedCallback2 implements MetadataCallback4
{
	final Audio63680 audio;
	final AudioItem item;
	
	TrackInfoLoadedCallback2(Audio63680 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		// remove loading dialog
		audio.removeDialog(3);
		audio.mCurrentTrackInfo = null;
		// build track info strings
		audio.mTrackTitleText = item.getTitle();
		// A null result blanks the artist, album and year instead of failing.
		if (metadata != null) {
			audio.mTrackArtistText = metadata.getArtist();
			audio.mTrackAlbumText = metadata.getAlbum();
			audio.mTrackYearText = metadata.getYear();
		} else {
			audio.mTrackArtistText = "";
			audio.mTrackAlbumText = "";
			audio.mTrackYearText = "";
		}
		// The stream status is always empty for metadata-based info.
		audio.mTrackShoutcastText = "";
		audio.mTrackDescriptionText = item.getComment();
		// reset scroll position
		audio.mTrackInfoScrollY = 0;
		// show info
		audio.mShowingTrackInfo = true;
		audio.mTrackInfoLoadTask = null;
		audio.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
