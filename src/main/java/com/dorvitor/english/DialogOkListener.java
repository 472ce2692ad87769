/*
 * Clears Audio63679's showingTrackInfo flag when any button of the attached dialog is clicked;
 * whichButton is ignored.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DialogOkListener implements DialogInterface.OnClickListener
{
	final Audio63679 playerActivity;

	DialogOkListener(Audio63679 playerActivity)
		{
		super();
		this.playerActivity = playerActivity;
		}

	@Override
	public void onClick(DialogInterface dialog, int whichButton)
		{
		this.playerActivity.showingTrackInfo = false;
		}
	}
