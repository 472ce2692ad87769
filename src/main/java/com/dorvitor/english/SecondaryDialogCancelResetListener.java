/*
 * Clears the activity's showingTrackInfo flag when a dialog with this listener is cancelled.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class SecondaryDialogCancelResetListener implements DialogInterface.OnCancelListener {
	
	final Audio63645 activity;
	
	SecondaryDialogCancelResetListener(Audio63645 audio) {
		this.activity = audio;
	}

	@Override
	public final void onCancel(DialogInterface dialogInterface) {
		this.activity.showingTrackInfo = false;
	}
}
