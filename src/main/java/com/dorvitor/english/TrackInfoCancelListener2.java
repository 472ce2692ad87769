package com.dorvitor.english;

import android.content.DialogInterface;

final class TrackInfoCancelListener2 implements DialogInterface.OnCancelListener {
	
	final Audio63644 activity;
	
	TrackInfoCancelListener2(Audio63644 audioAndroid) {
		this.activity = audioAndroid;
	}

	@Override
	public final void onCancel(DialogInterface dialogInterface) {
		// Does nothing when no task exists. cancel(true) may interrupt a background run in
		// progress.
		if (this.activity.trackInfoTask != null) {
			this.activity.trackInfoTask.cancel(true);
			this.activity.trackInfoItem = null;
			this.activity.trackInfoTask = null;
			this.activity.removeDialog(3);
		}
	}
}
