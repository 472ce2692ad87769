package com.dorvitor.english;

import android.content.DialogInterface;

final class InfoDialogClickListener3 implements DialogInterface.OnClickListener {
	private final RingtoneActivity audio; InfoDialogClickListener3(final RingtoneActivity audio) { this.audio=audio; }
	/**
	 * Any button clears the flag, the same as cancelling.
	 */
	public final void onClick(DialogInterface dialog, int which) { audio.showingTrackInfo = false; }
}
