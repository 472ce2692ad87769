package com.dorvitor.english;

import android.content.DialogInterface;

final class DialogDismissListener implements DialogInterface.OnClickListener
{
	final RingtoneActivity activity;
	
	DialogDismissListener(RingtoneActivity playerActivity)
	{
		super();
		this.activity = playerActivity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int whichButton)
	{
		// Same as the playback dialog: the button clears RingtoneActivity's showingTrackInfo flag.
		this.activity.showingTrackInfo = false;
	}
}
