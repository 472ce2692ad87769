/*
 * On cancelling the dialog, clears the Audio63632 activity's showingTrackInfo flag so it no longer
 * counts as shown.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DialogDismissCancelListenerAlt implements DialogInterface.OnCancelListener {

	DialogDismissCancelListenerAlt (Audio63632 audio63632) {
		activity = audio63632;
	}

	public void onCancel (DialogInterface dialog) {

		activity.showingTrackInfo = false;

	}

	private final Audio63632 activity;

}
