package com.dorvitor.english;

import android.content.DialogInterface;

final class SecondaryTrackInfoCancelListener implements DialogInterface.OnCancelListener {
	
	final Audio63645 activity;
	
	SecondaryTrackInfoCancelListener(Audio63645 audio) {
		this.activity = audio;
	}
	
	@Override
	public final void onCancel(DialogInterface dialogInterface) {
		// Does nothing when no task exists. cancel(true) may interrupt a background run in
		// progress.
		if (this.activity.infoLoader != null) {
			this.activity.infoLoader.cancel(true);
			this.activity.infoLoader = null;
			this.activity.trackForInfo = null;
			this.activity.removeDialog(3);
		}
	}
}
