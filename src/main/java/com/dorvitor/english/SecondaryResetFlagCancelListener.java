package com.dorvitor.english;

import android.content.DialogInterface;

/* Cancel handler to reset the flag when the track info dialog is cancelled 
 * without the user hitting the close button (secondary activity).
 */
final class SecondaryResetFlagCancelListener implements DialogInterface.OnCancelListener {
	private final Audio63619 activity;
	
	SecondaryResetFlagCancelListener(Audio63619 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		// A cancel skips the close button's click listener, so the flag must be cleared here too.
		activity.showingTrackInfo = false;
	}
}
