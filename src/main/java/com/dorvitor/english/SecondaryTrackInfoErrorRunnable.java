package com.dorvitor.english;

import android.widget.Toast;

/* Runnable object to output error message if a 
 * track info/status query fails (secondary activity).
 */
final class SecondaryTrackInfoErrorRunnable implements Runnable {
	private final Audio63619 activity;
	
	SecondaryTrackInfoErrorRunnable(Audio63619 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		// No info dialog opens, so showingTrackInfo is left
		// alone.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
