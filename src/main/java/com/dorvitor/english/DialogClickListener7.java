/*
 * Clears showingTrackInfo on a click in the dialog this listener is attached to, whichever button
 * was pressed, so track info is no longer marked as shown.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DialogClickListener7 implements DialogInterface.OnClickListener {

	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		audio.showingTrackInfo = false;
	}

	DialogClickListener7(Audio63482 audio) {
		this.audio = audio;
	}

	final Audio63482 audio;
}
