/*
 * Clears showingTrackInfo when the dialog it is attached to is cancelled, for example with the
 * back key.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DismissFlagCancelListener6 implements DialogInterface.OnCancelListener 
{
	final Audio63477 audio;
	
	DismissFlagCancelListener6(Audio63477 aA)
	{
		audio = aA;
	}
	
	@Override
	public final void onCancel(DialogInterface dialoginterface)
	{
		audio.showingTrackInfo = false;
	}
		
}
