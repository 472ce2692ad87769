/*
 * Handles cancellation of the dialog it is attached to by stopping a running track info lookup. It
 * then clears the activity's lookup task and item and removes dialog 3.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelTrackInfoListener3 implements DialogInterface.OnCancelListener
{
	final Audio63679 playerActivity;

	CancelTrackInfoListener3(Audio63679 playerActivity)
		{
		super();
		this.playerActivity = playerActivity;
		}

	@Override
	public void onCancel(DialogInterface dialog)
		{
		// Does nothing when no lookup task is running.
		if (this.playerActivity.infoTask != null)
			{
			this.playerActivity.infoTask.cancel(true);

			Audio63679.clearTrackInfoItem(this.playerActivity);
			Audio63679.clearInfoTask(this.playerActivity);

			this.playerActivity.removeDialog(3);
			}
		}
	}
