package com.dorvitor.english;

import android.content.DialogInterface;

/* If the track info dialog is cancelled while a query to get 
 * the info is ongoing, cancel that query (primary activity).
 */
final class PrimaryCancelTaskCancelListener implements DialogInterface.OnCancelListener {
	private final Audio63504 activity;
	
	PrimaryCancelTaskCancelListener(Audio63504 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		// With no query running, cancelling changes nothing else.
		if (activity.trackInfoTask != null) {
			// Passing true lets AsyncTask interrupt the worker thread if the query is mid-run.
			activity.trackInfoTask.cancel(true);
			activity.trackInfoItem = null;
			activity.trackInfoTask = null;
			activity.removeDialog(3);
		}
	}
}
