/*
 * Clears trackInfoShowing on Audio63501 for a click on any dialog button; the button index is
 * ignored.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class TrackInfoOkClickListener implements DialogInterface.OnClickListener {
	
	final Audio63501 activity;
	
	TrackInfoOkClickListener(Audio63501 ma) { activity = ma; }
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.trackInfoShowing = false;
	}
	
}
