package com.dorvitor.english;

import android.content.DialogInterface;

final class LegacyAudioCancelListener implements DialogInterface.OnCancelListener
{
	LegacyAudioCancelListener(AudioPlayerActivity activity)
	{
		this.activity = activity;
	}
	
	/**
	 * Clears showingTrackInfo when the info dialog is dismissed by cancelling.
	 */
	@Override
	public void onCancel(DialogInterface dialog)
	{
		activity.showingTrackInfo = false;
	}
	
	final AudioPlayerActivity activity;
}
