/*
 * Clears the activity's showingTrackInfo flag when the dialog is cancelled, so it is no longer
 * marked as shown.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DialogDismissCancelListener implements DialogInterface.OnCancelListener {

	DialogDismissCancelListener (Audio63631 audio63631) {
		activity = audio63631;
	}

	public void onCancel (DialogInterface dialog) {

		activity.showingTrackInfo = false;

	}

	private final Audio63631 activity;

}
