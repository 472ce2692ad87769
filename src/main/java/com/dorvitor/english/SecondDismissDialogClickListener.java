/*
 * Clears Audio63668's showingTrackInfo flag when any button of the attached dialog is clicked,
 * whatever index is passed.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class SecondDismissDialogClickListener implements DialogInterface.OnClickListener {
	final Audio63668 audio;

	SecondDismissDialogClickListener(Audio63668 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		audio.showingTrackInfo = false;
	}
}
