package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Cancel listener that clears the track info display flag.
 */
final class LoadCancelListener implements DialogInterface.OnCancelListener
{
	/** Parent audio instance. */
	private final Audio63650 audio;
	
	/**
	 * Creates a new LoadCancelListener instance.
	 * @param audio Parent audio instance.
	 */
	LoadCancelListener(final Audio63650 audio)
	{
		this.audio = audio;
	}

	/**
	 * @see DialogInterface.OnCancelListener#onCancel(DialogInterface)
	 */
	@Override
	public void onCancel(final DialogInterface dlgInterface)
	{
		// Cancelling the dialog clears the flag that the load callbacks set before showDialog(2).
		audio.showingTrackInfo = false;
	}
}
