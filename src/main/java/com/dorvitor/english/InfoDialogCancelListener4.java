/*
 * Clears the activity's showingTrackInfo flag when the dialog is cancelled rather than closed with
 * a button.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class InfoDialogCancelListener4 implements DialogInterface.OnCancelListener {
	private final Audio63467 audio; InfoDialogCancelListener4(final Audio63467 audio) { this.audio=audio; }
	public final void onCancel(DialogInterface dialog) { audio.showingTrackInfo = false; }
}
