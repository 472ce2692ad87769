package com.dorvitor.english;

import android.content.DialogInterface;

final class DialogDismissListener implements DialogInterface.OnClickListener
{
	final Audio63452 activity;
	
	DialogDismissListener(Audio63452 playerActivity)
	{
		super();
		this.activity = playerActivity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int whichButton)
	{
		// Same as the playback dialog: the button clears Audio63452's showingTrackInfo flag.
		this.activity.showingTrackInfo = false;
	}
}
