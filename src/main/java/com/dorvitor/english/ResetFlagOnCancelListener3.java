package com.dorvitor.english;

import android.content.DialogInterface;

final class ResetFlagOnCancelListener3 implements DialogInterface.OnCancelListener {

	/** Reference to the host component. */
	final Audio63643 audio;


	/**
	 * Cancel listener for the track information dialog.
	 * 
	 * Clears the track information flag when the dialog is cancelled.
	 * 
	 * @param audioActivity
	 *            the component to initialize with.
	 */
	ResetFlagOnCancelListener3(Audio63643 audioActivity) {
		audio = audioActivity;
	}


	/**
	 * Cancelling the dialog, for example with back, clears the flag the same way a button click
	 * does.
	 */
	@Override
	public final void onCancel(DialogInterface dialog) {
		audio.showingTrackInfo = false;
	}
}
