package com.dorvitor.english;

/**
 * Callback receiving the media metadata shown in the track info dialog.
 */
final class Audio63649MediaMetadataCallback implements MetadataCallback4 {

	/** Reference to parent activity. */
	final Audio63649 audio;

	/** The current track. */
	final AudioItem item;

	/**
	 * Creates a new instance of the Audio63649MediaMetadataCallback class.
	 *
	 * @param owner the parent activity
	 * @param current the current track object
	 */
	Audio63649MediaMetadataCallback( final Audio63649 owner, final AudioItem current ) {
		super();
		audio = owner;
		item = current;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dorvitor.english.MetadataCallback4#onMetadataLoaded(com.dorvitor.english.TrackMetadata)
	 */
	@Override
	public final void onMetadataLoaded( final TrackMetadata metadata ) {
		// Closes dialog 3 and drops the job before filling in the track info fields.
		audio.removeDialog( 3 );
		audio.pendingTrack = null;

		audio.trackInfoTitle = item.getTitle();
		// Null metadata leaves artist, album and year blank instead of failing.
		if ( metadata != null ) {
			audio.trackInfoArtist = metadata.getArtist();
			audio.trackInfoAlbum = metadata.getAlbum();
			audio.trackInfoYear = metadata.getYear();
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Local metadata has no stream statistics, so that section is cleared.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getComment();
		// Fields are set before the status update and dialog 2 so both show this track.
		audio.trackInfoScrollY = 0;

		audio.showingTrackInfo = true;
		audio.infoJob = null;
		audio.showDialog( 2 );
		Analytics.trackSecondaryEvent( "Audio", "Show Track Info", "MediaMetadata" );
	}

}
