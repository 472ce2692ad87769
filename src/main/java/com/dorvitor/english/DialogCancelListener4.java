package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Event listener handling the onCancel event of the track info dialog.
 */
final class DialogCancelListener4 implements DialogInterface.OnCancelListener {

	/** Reference to parent activity. */
	final Audio63649 audio;

	/**
	 * Creates a new instance of the DialogCancelListener4 class.
	 *
	 * @param owner the parent activity
	 */
	DialogCancelListener4( final Audio63649 owner ) {
		super();
		audio = owner;
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
	 */
	@Override
	public final void onCancel( final DialogInterface dlg ) {
		// Clears the flag when the dialog is cancelled; DialogClickListener4 clears it on a button
		// press, so it resets either way.
		audio.showingTrackInfo = false;
	}

}
