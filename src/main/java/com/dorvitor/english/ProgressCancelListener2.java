/*
 * Cancelling the dialog clears showingTrackInfo, the same flag DismissDialogListener clears on a
 * button click.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class ProgressCancelListener2 implements DialogInterface.OnCancelListener {
	private final Audio63630 activity;
	
	ProgressCancelListener2(Audio63630 audiobrowse) {
		this.activity = audiobrowse;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}
}
