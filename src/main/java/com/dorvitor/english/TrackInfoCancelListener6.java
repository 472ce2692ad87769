/*
 * On cancel of its dialog, acts only if an info loader exists. It cancels the loader with
 * interruption allowed, clears the loader and the pending item, and removes dialog 3. With no
 * loader it does nothing.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class TrackInfoCancelListener6 implements DialogInterface.OnCancelListener {

	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
	 */
	@Override
	public final void onCancel(DialogInterface dialog) {
		if (audio.infoLoader != null) {
			audio.infoLoader.cancel(true);
			
			Audio63482.clearInfoLoader(audio);
			Audio63482.clearPendingItem(audio);
			
			audio.removeDialog(3);
		}
	}

	TrackInfoCancelListener6(Audio63482 audio) {
		this.audio = audio;
	}

	final Audio63482 audio;
}
