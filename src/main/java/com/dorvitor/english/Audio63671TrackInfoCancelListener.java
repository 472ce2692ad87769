/*
 * When dialog 3 is cancelled, stops a running info task, allowing interruption, and clears the
 * owner's task, item and dialog. With no task it does nothing.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class Audio63671TrackInfoCancelListener implements DialogInterface.OnCancelListener
{
	final Audio63671 owner;
	
	Audio63671TrackInfoCancelListener(Audio63671 owner)
	{
		this.owner = owner;
	}
	
	public final void onCancel(DialogInterface dialog) 
	{
		if (owner.infoTask != null)
		{
			owner.infoTask.cancel(true);
			owner.clearTrackInfoItem();
			owner.clearInfoTask();
			owner.removeDialog(3);
		}
	}
}
