/*
 * Clears showingTrackInfo when the dialog it is attached to is cancelled, for example with the
 * back key.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DismissFlagCancelListenerAlt3 implements DialogInterface.OnCancelListener 
{
	final Audio63478 audio;
	
	DismissFlagCancelListenerAlt3(Audio63478 aA)
	{
		audio = aA;
	}
	
	@Override
	public final void onCancel(DialogInterface dialoginterface)
	{
		audio.showingTrackInfo = false;
	}
		
}
