package com.dorvitor.english;

import android.widget.Toast;

/**
 * Removes the progress dialog and tells the user that no track info could be had.
 */
final class Audio63633TrackInfoToast implements Runnable {

	Audio63633TrackInfoToast (Audio63633 audio63633) {
		activity = audio63633;
	}

	public void run () {

		activity.removeDialog(3);

		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

	}

	private final Audio63633 activity;

}
