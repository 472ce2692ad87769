/*
 * Removes dialog 3 first, then shows the unable_to_get_track_info string as a long toast.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class UnableToGetInfoTask implements Runnable {
	private final Audio63630 activity;
	
	UnableToGetInfoTask(Audio63630 audiobrowse) {
		this.activity = audiobrowse;
	}

	public void run() {
		activity.removeDialog(3);
		
		Toast.makeText(activity,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
