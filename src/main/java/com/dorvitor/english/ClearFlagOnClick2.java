/*
 * Resets the screen's showingTrackInfo flag on a click of any dialog button.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class ClearFlagOnClick2 implements DialogInterface.OnClickListener {
	final Audio63461 audio;

	ClearFlagOnClick2(Audio63461 audio) {
		this.audio = audio;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		audio.showingTrackInfo = false;
	}
}
