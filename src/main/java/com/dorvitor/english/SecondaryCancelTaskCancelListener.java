package com.dorvitor.english;

import android.content.DialogInterface;

/* If the track info dialog is cancelled while a query to get 
 * the info is ongoing, cancel that query (secondary activity).
 */
final class SecondaryCancelTaskCancelListener implements DialogInterface.OnCancelListener {
	private final Audio63619 activity;
	
	SecondaryCancelTaskCancelListener(Audio63619 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		// With no query running, cancelling leaves fields and dialogs untouched.
		if (activity.trackInfoTask != null) {
			// Passing true lets AsyncTask interrupt the worker thread mid-query.
			activity.trackInfoTask.cancel(true);
			activity.pendingTrackInfoItem = null;
			activity.trackInfoTask = null;
			activity.removeDialog(3);
		}
	}
}
