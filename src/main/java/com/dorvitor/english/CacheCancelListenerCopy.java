package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Cancel listener instance for track info loading.
 */
final class CacheCancelListenerCopy implements DialogInterface.OnCancelListener
{
	/** Parent audio instance. */
	private final Audio63651 audio;
	
	/**
	 * Creates a new CacheCancelListener instance.
	 * @param audio Parent audio instance.
	 */
	CacheCancelListenerCopy(final Audio63651 audio)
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
       	// scroll task, timer and dialog are left untouched.
       	audio.trackInfoTask.cancel(true);
       	audio.trackInfoTask = null;
       	audio.trackInfoItem = null;        
           audio.removeDialog(3);
       }
   }
}
