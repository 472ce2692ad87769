/*
 * When getting track info fails, takes down dialog 3 and shows the unable_to_get_track_info
 * message in a long toast.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class TrackInfoFailureToast2 implements Runnable {

	TrackInfoFailureToast2 (Audio63632 audio63632) {
		activity = audio63632;
	}

	public void run() {

		activity.removeDialog(3);

		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

	}

	private final Audio63632 activity;

}
