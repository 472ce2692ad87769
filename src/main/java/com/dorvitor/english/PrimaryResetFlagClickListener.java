package com.dorvitor.english;

import android.content.DialogInterface;

/* Click handler to reset the flag when the track info dialog is closed 
 * (primary activity).
 */
final class PrimaryResetFlagClickListener implements DialogInterface.OnClickListener {
	private final Audio63504 activity;
	
	PrimaryResetFlagClickListener(Audio63504 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Covers only the close button; PrimaryResetFlagCancelListener handles a cancel.
		activity.showingTrackInfo = false;
	}
}
