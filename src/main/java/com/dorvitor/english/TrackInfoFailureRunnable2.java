/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast over the
 * activity.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class TrackInfoFailureRunnable2 implements Runnable {

	TrackInfoFailureRunnable2 (Audio63631 audio63631) {
		activity = audio63631;
	}

	public void run() {

		activity.removeDialog(3);

		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

	}

	private final Audio63631 activity;

}
