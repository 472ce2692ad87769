/*
 * Clears showingTrackInfo on any dialog button press; the which argument is not examined, so every
 * button acts alike.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class InfoDialogClickListener3 implements DialogInterface.OnClickListener {
	private final Audio63467 audio; InfoDialogClickListener3(final Audio63467 audio) { this.audio=audio; }
	public final void onClick(DialogInterface dialog, int which) { audio.showingTrackInfo = false; }
}
