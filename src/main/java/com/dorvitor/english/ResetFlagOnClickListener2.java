package com.dorvitor.english;

import android.content.DialogInterface;

final class ResetFlagOnClickListener2 implements DialogInterface.OnClickListener {

	/** Reference to the host component. */
	final Audio63643 audio;


	/**
	 * Click listener for the track information dialog.
	 * 
	 * Clears the track information flag when the dialog button is clicked.
	 * 
	 * @param audioActivity
	 *            the component to initialize with.
	 */
	ResetFlagOnClickListener2(Audio63643 audioActivity) {
		audio = audioActivity;
	}


	/**
	 * Every button clears the flag. The value of which is not consulted.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		audio.showingTrackInfo = false;
	}
}
