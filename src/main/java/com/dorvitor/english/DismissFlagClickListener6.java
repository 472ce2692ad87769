/*
 * Clears showingTrackInfo when any button of the dialog it is attached to is clicked; the button
 * index is ignored.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DismissFlagClickListener6 implements DialogInterface.OnClickListener 
{
	final Audio63477 audio;
	
	DismissFlagClickListener6(Audio63477 aA)
	{
		audio = aA;
	}
	
	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
		audio.showingTrackInfo = false;
	}
		
}
