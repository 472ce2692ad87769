/*
 * Clears Audio63667's showingTrackInfo flag when any button of the attached dialog is clicked,
 * whatever its index.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DismissDialogClickListener implements DialogInterface.OnClickListener {
	final Audio63667 audio;

	DismissDialogClickListener(Audio63667 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		audio.showingTrackInfo = false;
	}
}
