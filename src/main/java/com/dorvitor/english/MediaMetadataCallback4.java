package com.dorvitor.english;

final class MediaMetadataCallback4 implements MetadataCallback4 {

	/** Reference to the host component. */
	final Audio63643 audio;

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
	MediaMetadataCallback4(Audio63643 host, AudioItem audioItem) {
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
		audio.pendingTrackInfoItem = null;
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
		audio.infoDescription = item.getUri();
		audio.scrollPosition = 0;
		audio.showingTrackInfo = true;
		audio.infoTask = null;
		audio.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
