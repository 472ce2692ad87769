/*
 * Clears showingTrackInfo on Audio63471 whenever any button of the dialog it listens to is
 * clicked.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DismissInfoOnClick implements DialogInterface.OnClickListener {
	final Audio63471 activity;

	DismissInfoOnClick(Audio63471 activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
	}
}
