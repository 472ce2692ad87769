package com.dorvitor.english;

import android.widget.Toast;

/**
 * Toast message that pops up when the track info could not be retrieved.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {

	/** Reference to parent activity. */
	final Audio63649 audio;

	/**
	 * Creates a new instance of the UnableToGetTrackInfoRunnable class.
	 *
	 * @param owner the parent activity
	 */
	UnableToGetTrackInfoRunnable( final Audio63649 owner ) {
		super();
		audio = owner;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// Closes dialog 3 and shows a toast only; showingTrackInfo is left unchanged and dialog 2
		// is not opened.
		audio.removeDialog( 3 );
		Toast.makeText( audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}

}
