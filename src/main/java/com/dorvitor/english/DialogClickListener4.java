package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Event listener handling the onClick event of the track info dialog.
 */
final class DialogClickListener4 implements DialogInterface.OnClickListener {

	/** Reference to parent activity. */
	final Audio63649 audio;

	/**
	 * Creates a new instance of the DialogClickListener4 class.
	 *
	 * @param owner reference to parent activity
	 */
	DialogClickListener4( final Audio63649 owner ) {
		super();
		audio = owner;
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public final void onClick( final DialogInterface dlg, final int itemIdx ) {
		// Clears the flag on any button; DialogCancelListener4 covers cancel, so either way of
		// closing resets it.
		audio.showingTrackInfo = false;
	}

}
