/*
 * Clears showingTrackInfo when its dialog is cancelled, so the activity no longer treats the info
 * dialog as open.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class ResetOnCancelListener implements DialogInterface.OnCancelListener
{
	final Audio63465 audio;
	
	ResetOnCancelListener(final Audio63465 a) {
		audio = a;
	}		
	
	@Override
	public final void onCancel(DialogInterface arg0) 
	{
		audio.showingTrackInfo = false;
	}
}
