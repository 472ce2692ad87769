/*
 * When dialog 3 is cancelled while a track info task exists, cancels that task with interruption,
 * resets the info state, drops the pending item and removes the dialog.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnCancelListener {
	final Audio63459 audio;
	
	CancelDialogListener(final Audio63459 audio) {
		this.audio = audio;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		// Stop loading the track's information and dismiss the progress dialog
		if(audio.trackInfoTask != null) {
			audio.trackInfoTask.cancel(true);
			audio.resetInfoState();
			audio.clearPendingItem();
			audio.removeDialog(3);
		}
	}
}
