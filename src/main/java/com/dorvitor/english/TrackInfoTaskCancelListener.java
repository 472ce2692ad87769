package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Event listener handling the onCancel event for the progress dialog
 * coinciding with track information retrieval. When this onCancel event
 * fires, we should cancel the track metadata retrieval process.
 */
final class TrackInfoTaskCancelListener implements DialogInterface.OnCancelListener {

	/** Reference to parent activity. */
	final Audio63649 audio;

	/**
	 * Creates a new instance of the TrackInfoTaskCancelListener class.
	 *
	 * @param owner the parent activity
	 */
	TrackInfoTaskCancelListener( final Audio63649 owner ) {
		super();
		audio = owner;
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
	 */
	@Override
	public final void onCancel( final DialogInterface dialog ) {
		// With no job running, nothing happens and dialog 3 is not removed here.
		if ( audio.infoJob != null ) {
			// true allows a job that is already running to be interrupted, not just one that is
			// pending.
			audio.infoJob.cancel( true );
			audio.infoJob = null;
			audio.pendingTrack = null;
			audio.removeDialog( 3 );
		}
	}

}
