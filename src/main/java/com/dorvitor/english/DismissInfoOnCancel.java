/*
 * Clears showingTrackInfo on Audio63471 when the dialog it listens to is cancelled rather than
 * clicked.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DismissInfoOnCancel implements DialogInterface.OnCancelListener {
	final Audio63471 activity;

	DismissInfoOnCancel(Audio63471 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}
}
