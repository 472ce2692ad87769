package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Cancel listener instance for track info loading.
 */
final class CacheCancelListener implements DialogInterface.OnCancelListener
{
	/** Parent audio instance. */
	private final Audio63650 audio;
	
	/**
	 * Creates a new CacheCancelListener instance.
	 * @param audio Parent audio instance.
	 */
	CacheCancelListener(final Audio63650 audio)
	{
		this.audio = audio;
	}
	
	/**
	 * @see DialogInterface.OnCancelListener#onCancel(DialogInterface)
	 */
   @Override
   public void onCancel(final DialogInterface dialog)
   {
   	// Cancel the track info task
       if (audio.trackInfoTask != null)
       {
       	// cancel(true) may interrupt the running task. With no task, nothing happens here: the
       	// track info item, the task field and the dialog are left untouched.
       	audio.trackInfoTask.cancel(true);
       	audio.clearTrackInfoItem();
       	audio.clearTrackInfoTask();        
           audio.removeDialog(3);
       }
   }
}
