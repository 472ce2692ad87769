/*
 * Clears showingTrackInfo on the Audio63632 activity when any dialog button is clicked, whatever
 * its value of which.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DialogDismissClickListenerAlt implements DialogInterface.OnClickListener {

	DialogDismissClickListenerAlt (Audio63632 audio63632) {
		activity = audio63632;
	}

	public void onClick (DialogInterface dialog, int which) {

		activity.showingTrackInfo = false;

	}

	private final Audio63632 activity;

}
