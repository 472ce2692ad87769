/*
 * Clears the activity's showingTrackInfo flag when a dialog with this listener is cancelled.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DialogCancelResetListener implements DialogInterface.OnCancelListener {
	
	final Audio63644 activity;
	
	DialogCancelResetListener(Audio63644 audioAndroid) {
		this.activity = audioAndroid;
	}
	
	@Override
	public final void onCancel(DialogInterface dialogInterface) {
		this.activity.showingTrackInfo = false;
	}
}
