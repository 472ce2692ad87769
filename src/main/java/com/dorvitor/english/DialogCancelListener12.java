/*
 * Cancelling the dialog clears the activity's showingTrackInfo flag, so track info no longer
 * counts as shown.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DialogCancelListener12 implements DialogInterface.OnCancelListener {
	
	final Audio63496 audio;

	DialogCancelListener12(Audio63496 a) {
		this.audio = a;
	}

	public final void onCancel(DialogInterface dialog) {
		audio.showingTrackInfo = false;
	}
}
