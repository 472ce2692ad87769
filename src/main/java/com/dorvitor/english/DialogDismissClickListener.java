/*
 * On any button click in the dialog, whichever button, clears the activity's showingTrackInfo
 * flag.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DialogDismissClickListener implements DialogInterface.OnClickListener {

	DialogDismissClickListener (Audio63631 audio63631) {
		activity = audio63631;
	}

	public void onClick (DialogInterface dialog, int which) {

		activity.showingTrackInfo = false;

	}

	private final Audio63631 activity;

}
