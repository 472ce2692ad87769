/*
 * Clears the owner's showingTrackInfo flag whenever the attached dialog is cancelled.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class Audio63671CancelListener implements DialogInterface.OnCancelListener
{
	final Audio63671 owner;
	
	Audio63671CancelListener(Audio63671 owner)
	{
		this.owner = owner;
	}
	
	public final void onCancel(DialogInterface dialog) 
	{
		owner.showingTrackInfo = false;
	}
}
