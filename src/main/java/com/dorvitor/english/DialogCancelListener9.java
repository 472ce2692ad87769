/*
 * Clears showingTrackInfo when the dialog this listener is attached to is cancelled, so track info
 * is no longer marked as shown.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DialogCancelListener9 implements DialogInterface.OnCancelListener {

	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
	 */
	@Override
	public final void onCancel(DialogInterface dialog) {
		audio.showingTrackInfo = false;
	}

	DialogCancelListener9(Audio63482 audio) {
		this.audio = audio;
	}

	final Audio63482 audio;
}
