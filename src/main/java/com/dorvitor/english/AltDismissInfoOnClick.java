/*
 * Clears showingTrackInfo on Audio63472 whenever any button of the dialog it listens to is
 * clicked, whatever the which value.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class AltDismissInfoOnClick implements DialogInterface.OnClickListener {
	final Audio63472 activity;

	AltDismissInfoOnClick(Audio63472 activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
	}
}
