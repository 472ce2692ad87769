/*
 * Clears Audio63668's showingTrackInfo flag when the attached dialog is cancelled, for example by
 * the back key.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class SecondDismissDialogCancelListener implements DialogInterface.OnCancelListener {
	final Audio63668 audio;
	
	SecondDismissDialogCancelListener(Audio63668 audio) {
		this.audio = audio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		audio.showingTrackInfo = false;
	}
}
