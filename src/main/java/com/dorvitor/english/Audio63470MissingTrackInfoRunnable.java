package com.dorvitor.english;

import android.widget.Toast;

/**
 * Posted when there is no item to look up: closes the progress dialog and says so.
 */
final class Audio63470MissingTrackInfoRunnable implements Runnable {
	final Audio63470 activity;

	Audio63470MissingTrackInfoRunnable(Audio63470 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
