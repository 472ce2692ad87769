/*
 * Resets the screen's showingTrackInfo flag when the dialog is cancelled.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class ClearFlagOnCancel2 implements DialogInterface.OnCancelListener {
	final Audio63461 audio;

	ClearFlagOnCancel2(Audio63461 audio) {
		this.audio = audio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		audio.showingTrackInfo = false;
	}
}
