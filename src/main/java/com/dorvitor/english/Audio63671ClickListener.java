/*
 * Clears the owner's showingTrackInfo flag on a click of any button, whichever was pressed.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class Audio63671ClickListener implements DialogInterface.OnClickListener
{
	final Audio63671 owner;
	
	Audio63671ClickListener(Audio63671 owner)
	{
		this.owner = owner;
	}
	
	public final void onClick(DialogInterface dialog, int whichButton) 
	{
		owner.showingTrackInfo = false;
	}
}
