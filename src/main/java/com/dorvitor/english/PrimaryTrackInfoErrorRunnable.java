package com.dorvitor.english;

import android.widget.Toast;

/* Runnable object to output error message if a 
 * track info/status query fails (primary activity).
 */
final class PrimaryTrackInfoErrorRunnable implements Runnable {
	private final Audio63504 activity;
	
	PrimaryTrackInfoErrorRunnable(Audio63504 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// removeDialog discards the dialog instead of hiding it, so a later showDialog builds it
		// anew.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
