package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelLoadingListener implements DialogInterface.OnCancelListener {
	private final Audio63630 activity;
	
	CancelLoadingListener(Audio63630 audiobrowse) {
		this.activity = audiobrowse;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// With no info task, cancelling does nothing. Otherwise the task is cancelled with
		// interruption, and only then does the dialog cleanup run.
		if (activity.trackInfoAsyncTask != null) {
			activity.trackInfoAsyncTask.cancel(true);

			activity.createTrackInfoDialog();
			activity.stopBlinking();
			activity.removeDialog(3);
		}
	}
}
