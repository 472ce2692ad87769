/*
 * Clears showingTrackInfo on Audio63472 when the dialog it listens to is cancelled rather than
 * clicked.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class AltDismissInfoOnCancel implements DialogInterface.OnCancelListener {
	final Audio63472 activity;

	AltDismissInfoOnCancel(Audio63472 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}
}
