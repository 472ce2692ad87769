package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelTrackInfoListener3 implements DialogInterface.OnCancelListener
{
	final PlaybackActivity playerActivity;

	CancelTrackInfoListener3(PlaybackActivity playerActivity)
		{
		super();
		this.playerActivity = playerActivity;
		}

	@Override
	public void onCancel(DialogInterface dialog)
		{
		// With a lookup running, cancelling interrupts infoTask and removes dialog 3. With no
		// task, nothing happens.
		if (this.playerActivity.infoTask != null)
			{
			this.playerActivity.infoTask.cancel(true);

			PlaybackActivity.updateTrackInfoVisibility(this.playerActivity);
			PlaybackActivity.resetTrackInfoState(this.playerActivity);

			this.playerActivity.removeDialog(3);
			}
		}
	}
