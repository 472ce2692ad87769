/*
 * Clears showingTrackInfo when its dialog is cancelled, so the activity no longer treats the info
 * dialog as open.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class ResetOnCancelListenerAlt implements DialogInterface.OnCancelListener
{
	final Audio63466 audio;

	ResetOnCancelListenerAlt(final Audio63466 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void onCancel(DialogInterface arg0) {
		audio.showingTrackInfo = false;
	}
}
