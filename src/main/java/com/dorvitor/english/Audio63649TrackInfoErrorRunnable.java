package com.dorvitor.english;

/**
 * Runnable class handling the failure to get the track info.
 */
final class Audio63649TrackInfoErrorRunnable implements Runnable {

	/** Reference to parent activity. */
	final Audio63649 audio;

	/** The current track. */
	final AudioItem item;

	/**
	 * Creates a new instance of the Audio63649TrackInfoErrorRunnable class.
	 *
	 * @param owner the parent activity
	 * @param current the current track object
	 */
	Audio63649TrackInfoErrorRunnable( final Audio63649 owner, final AudioItem current ) {
		super();
		audio = owner;
		item = current;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// Shows the track info dialog with only title and comment rather than a toast.
		audio.removeDialog( 3 );
		audio.pendingTrack = null;
		// Seek bar updates stop while the dialog is open, as in the success callbacks.
		audio.infoJob = null;
		audio.trackInfoTitle = item.getTitle();
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getComment();
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog( 2 );
		Analytics.trackSecondaryEvent( "Audio", "Show Track Info", "Error (AssetFileDescriptor)" );
	}

}
