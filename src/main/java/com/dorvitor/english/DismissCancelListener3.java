/*
 * Clears the activity's showingTrackInfo flag when the dialog it is attached to is cancelled.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DismissCancelListener3 implements DialogInterface.OnCancelListener {
	final Audio63479 activity;
	
	DismissCancelListener3(Audio63479 audio) {
		activity = audio;
	}
	
	@Override
	public final void onCancel(DialogInterface arg0) {
		activity.showingTrackInfo = false;
	}
}
