/*
 * Clears showingTrackInfo when any button of the dialog it is attached to is clicked; the button
 * index is ignored.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DismissFlagClickListenerAlt3 implements DialogInterface.OnClickListener 
{
	final Audio63478 audio;
	
	DismissFlagClickListenerAlt3(Audio63478 aA)
	{
		audio = aA;
	}
	
	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
		audio.showingTrackInfo = false;
	}
		
}
