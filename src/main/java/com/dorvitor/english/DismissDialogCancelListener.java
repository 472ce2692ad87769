/*
 * Clears Audio63667's showingTrackInfo flag when the attached dialog is cancelled, for example by
 * the back key.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DismissDialogCancelListener implements DialogInterface.OnCancelListener {
	final Audio63667 audio;
	
	DismissDialogCancelListener(Audio63667 audio) {
		this.audio = audio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		audio.showingTrackInfo = false;
	}
}
