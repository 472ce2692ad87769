package com.dorvitor.english;

/**
 * Fills the track info fields from loaded metadata, then swaps the loading dialog for the info
 * dialog.
 */
final class TrackInfoLoadedCallback2 implements TrackInfoListener3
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
		audio.clearTrackInfoTask();
		// build track info strings
		audio.trackTitleText = item.getTitle();
		// Null metadata leaves artist, album and year blank rather than null. Title and comment
		// always come from the item.
		if (metadata != null) {
			audio.trackArtistText = metadata.getArtist();
			audio.trackAlbumText = metadata.getAlbum();
			audio.trackYearText = metadata.getYear();
		} else {
			audio.trackArtistText = "";
			audio.trackAlbumText = "";
			audio.trackYearText = "";
		}
		audio.trackShoutcastText = "";
		audio.trackInfoComment = item.getComment();
		// reset scroll position
		audio.resetTrackInfoScroll();
		// show info
		audio.showingTrackInfo = true;
		audio.finishTrackInfoLoad();
		audio.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
