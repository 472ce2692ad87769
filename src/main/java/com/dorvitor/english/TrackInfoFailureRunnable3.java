/*
 * Removes dialog 3 on Audio63471 and shows the unable_to_get_track_info string as a long toast.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class TrackInfoFailureRunnable3 implements Runnable {
	final Audio63471 activity;

	TrackInfoFailureRunnable3(Audio63471 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
