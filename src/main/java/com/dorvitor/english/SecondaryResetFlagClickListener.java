package com.dorvitor.english;

import android.content.DialogInterface;

/* Click handler to reset the flag when the track info dialog is closed 
 * (secondary activity).
 */
final class SecondaryResetFlagClickListener implements DialogInterface.OnClickListener {
	private final Audio63619 activity;
	
	SecondaryResetFlagClickListener(Audio63619 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Covers only the close button; SecondaryResetFlagCancelListener handles a cancel.
		activity.showingTrackInfo = false;
	}
}
