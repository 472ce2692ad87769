/*
 * Clears Audio63679's showingTrackInfo flag when the dialog this listener is attached to is
 * cancelled.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DialogCancelListener7 implements DialogInterface.OnCancelListener
{
	final Audio63679 playerActivity;

	DialogCancelListener7(Audio63679 playerActivity)
		{
		super();
		this.playerActivity = playerActivity;
		}

	@Override
	public void onCancel(DialogInterface dialog)
		{
		this.playerActivity.showingTrackInfo = false;
		}
	}
