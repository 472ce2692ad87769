package com.dorvitor.english;

import android.content.DialogInterface;

/* Cancel handler to reset the flag when the track info dialog is cancelled 
 * without the user hitting the close button (primary activity).
 */
final class PrimaryResetFlagCancelListener implements DialogInterface.OnCancelListener {
	private final Audio63504 activity;
	
	PrimaryResetFlagCancelListener(Audio63504 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		// Cancelling bypasses the close button's click listener, so the flag must also be cleared
		// here.
		activity.showingTrackInfo = false;
	}
}
