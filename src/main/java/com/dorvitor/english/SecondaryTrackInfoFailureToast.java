/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string. No info dialog
 * opens.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class SecondaryTrackInfoFailureToast implements Runnable {
	
	final Audio63645 activity;
	
	SecondaryTrackInfoFailureToast(Audio63645 audio) {
		this.activity = audio;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
