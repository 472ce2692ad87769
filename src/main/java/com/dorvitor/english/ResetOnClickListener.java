/*
 * Clears showingTrackInfo when any button of its dialog is clicked, so the activity no longer
 * treats the info dialog as open.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class ResetOnClickListener implements DialogInterface.OnClickListener {
	
	final Audio63465 audio;
	
	ResetOnClickListener(final Audio63465 audio) {
		this.audio = audio;
	}	
	
	@Override
	public final void onClick(DialogInterface arg0, int arg1) 
	{
		audio.showingTrackInfo = false;
	}
}
