package com.dorvitor.english;

final class MediaMetadataCallback4 implements MetadataCallback4 {

	/** Reference to the host component. */
	final PlayerActivity audio;

	/** The audio item whose information to retrieve. */
	final AudioItem item;


	/**
	 * Call-back implementation for receiving media metadata.
	 * 
	 * Shows the track information dialog with the artist, album and year, or
	 * with empty values if no metadata is available.
	 * 
	 * @param host
	 *            the component to initialize with.
	 * @param audioItem
	 *            that represents the track whose information is needed.
	 */
	MediaMetadataCallback4(PlayerActivity host, AudioItem audioItem) {
		audio = host;
		item = audioItem;
	}


	/**
	 * Null metadata gives empty artist, album and year. infoShoutcast is always cleared because
	 * this is not a stream. All fields are set before dialog 2 is shown, and dialog 3 is removed
	 * first.
	 */
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		audio.removeDialog(3);
		audio.finishInfoLoading();
		audio.infoTitle = item.getTitle();
		if (metadata != null) {
			audio.infoArtist = metadata.getArtist();
			audio.infoAlbum = metadata.getAlbum();
			audio.infoYear = metadata.getYear();
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoShoutcast = "";
		audio.infoUrl = item.getUrl();
		audio.updateTrackInfo();
		audio.showingTrackInfo = true;
		audio.resetInfoTask();
		audio.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
