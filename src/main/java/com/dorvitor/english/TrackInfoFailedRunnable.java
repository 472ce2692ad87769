/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Audio63479 activity;
	
	TrackInfoFailedRunnable(Audio63479 audio) {
		activity = audio;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
