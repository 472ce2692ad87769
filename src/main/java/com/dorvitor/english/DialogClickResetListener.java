/*
 * Clears the activity's showingTrackInfo flag when any dialog button is clicked. The button index
 * is ignored.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DialogClickResetListener implements DialogInterface.OnClickListener {
	
	final Audio63644 activity;
	
	DialogClickResetListener(Audio63644 audioAndroid) {
		this.activity = audioAndroid;
	}
	
	@Override
	public final void onClick(DialogInterface dialogInterface, int i) {
		this.activity.showingTrackInfo = false;
	}
}
