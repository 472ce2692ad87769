package com.dorvitor.english;

/**
 * Callback receiving the stream info shown in the track info dialog.
 */
final class Audio63650TrackInfoCallback implements StreamInfoListener2 {

	/** Reference to parent activity. */
	final Audio63650 audio;

	/** The current track. */
	final AudioItem item;

	/**
	 * Creates a new instance of the Audio63650TrackInfoCallback class.
	 *
	 * @param owner the parent activity
	 * @param current the current track object
	 */
	Audio63650TrackInfoCallback( final Audio63650 owner, final AudioItem current ) {
		super();
		audio = owner;
		item = current;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dorvitor.english.StreamInfoListener2#onStreamInfo(com.dorvitor.english.StreamInfo)
	 */
	@Override
	public final void onStreamInfo( final StreamInfo info ) {
		// Removes dialog 3, the one CacheCancelListener also removes, before the results
		// are filled in and dialog 2 is shown.
		audio.removeDialog( 3 );
		audio.clearTrackInfoTask();

		// Compared by identity, so only the shared empty instance counts as no data.
		if ( ( info != null ) && ( info != StreamInfo.empty() ) ) {
			final String line =
					System.getProperty( "line.separator" );
			// Song title goes after a blank line, e.g. "Title" + line + line + "Song".
			if ( info.getSongTitle().length() > 0 ) {
				audio.trackInfoTitle =
						item.getTitle() + line + line + info.getSongTitle();
			} else {
				audio.trackInfoTitle =
						item.getTitle();
			}
			// Any nonzero status reads as online; five lines joined by the platform separator.
			audio.trackInfoShoutcast =
					( ( info.getStatus() != 0 ) ? audio.getString( R.string.metadata_status_online ) : audio.getString( R.string.metadata_status_offline ) ) + line +
					audio.getString( R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners() ) + line +
					audio.getString( R.string.metadata_peak_listeners, info.getPeakListeners() ) + line +
					audio.getString( R.string.metadata_max_listeners, info.getMaxListeners() ) + line +
					audio.getString( R.string.metadata_bitrate, info.getBitrate() );
		} else {
			audio.trackInfoTitle = item.getTitle();
			audio.trackInfoShoutcast = "";
		}
		// Stream info carries no artist, album or year, so they are cleared and a previous track's
		// values cannot remain.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoComment = item.getComment();
		// Fields are set before showDialog so dialog 2 reads the new values.
		audio.resetTrackInfoScrollY();

		audio.showingTrackInfo = true;
		audio.clearTrackInfoItem();
		audio.showDialog( 2 );
		Analytics.trackSecondaryEvent( "Audio", "Show Track Info", "7.html" );
	}

}
