package com.dorvitor.english;

import android.content.DialogInterface;

final class ResetFlagOnCancelListener3 implements DialogInterface.OnCancelListener {

	/** Reference to the host component. */
	final PlayerActivity audio;


	/**
	 * Cancel listener for the track information dialog.
	 * 
	 * Clears the track information flag when the dialog is cancelled.
	 * 
	 * @param audioActivity
	 *            the component to initialize with.
	 */
	ResetFlagOnCancelListener3(PlayerActivity audioActivity) {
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
