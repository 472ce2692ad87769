/*
 * Clears the owner's showingTrackInfo flag whenever the attached dialog is cancelled.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class Audio63670CancelListener implements DialogInterface.OnCancelListener
{
	final Audio63670 owner;
	
	Audio63670CancelListener(Audio63670 owner)
	{
		this.owner = owner;
	}
	
	public final void onCancel(DialogInterface dialog) 
	{
		owner.showingTrackInfo = false;
	}
}
