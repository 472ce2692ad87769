/*
 * Any button click on the dialog clears showingTrackInfo, the flag the track-info listeners set
 * just before showDialog(2).
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {
	private final Audio63630 activity;

	DismissDialogListener(Audio63630 audiobrowse) {
		this.activity = audiobrowse;
	}
	
	public void onClick(DialogInterface dialog, int which) {
			activity.showingTrackInfo = false;
	}
}
