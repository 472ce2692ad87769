/*
 * Clears the activity's showingTrackInfo flag when the dialog button it is attached to is clicked.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DialogOkListener2 implements DialogInterface.OnClickListener {
	final Audio63479 activity;
	
	DialogOkListener2(Audio63479 audio) {
		activity = audio;
	}
	
	@Override
	public final void onClick(DialogInterface arg0, int arg1) {
		activity.showingTrackInfo = false;
	}
}
