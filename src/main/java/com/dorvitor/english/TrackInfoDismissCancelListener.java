/*
 * Clears trackInfoShowing on Audio63501 when the attached dialog is cancelled, leaving every other
 * track-info field unchanged.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class TrackInfoDismissCancelListener implements DialogInterface.OnCancelListener {
	
	final Audio63501 activity;
	
	TrackInfoDismissCancelListener(Audio63501 ma) { activity = ma; }
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.trackInfoShowing = false;
	}
	
}
