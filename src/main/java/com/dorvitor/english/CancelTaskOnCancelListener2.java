package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelTaskOnCancelListener2 implements DialogInterface.OnCancelListener {

	/** Reference to the host component. */
	final Audio63643 audio;


	/**
	 * Cancel listener for the progress dialog.
	 * 
	 * This cancels any existing info retrieval task and also removes the
	 * progress dialog.
	 * 
	 * @param newHost
	 *            the component to initialize with.
	 */
	CancelTaskOnCancelListener2(Audio63643 newHost) {
		audio = newHost;
	}


	@Override
	public final void onCancel(DialogInterface dialog) {
		// If the information retrieval task is active, stop it immediately.
		if (audio.infoTask != null) {
			audio.infoTask.cancel(true);
			audio.infoTask = null;
			audio.pendingTrackInfoItem = null;
			audio.removeDialog(3);
		}
	}
}
