/*
 * Clears showingTrackInfo when any dialog button is clicked, so the activity no longer treats the
 * info dialog as open.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class ResetOnClickListenerAlt implements DialogInterface.OnClickListener {
	
	final Audio63466 audio;
	
	ResetOnClickListenerAlt(final Audio63466 a) {
		audio = a;
	}		
	
	@Override
	public final void onClick(DialogInterface arg0, int arg1) 
	{
		audio.showingTrackInfo = false;
	}
}
