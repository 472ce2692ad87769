/*
 * Clears the activity's showingTrackInfo flag when any dialog button is clicked. The button index
 * is ignored.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class SecondaryDialogClickResetListener implements DialogInterface.OnClickListener {

	final Audio63645 activity;

	SecondaryDialogClickResetListener(Audio63645 audio) {
		this.activity = audio;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int i) {
		this.activity.showingTrackInfo = false;
	}
}
