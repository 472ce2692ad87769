package com.dorvitor.english;

import android.widget.Toast;

/**
 * Runnable implementation that displays a toast error message.
 */
final class ToastErrorTask implements Runnable
{
	/** Parent audio instance. */
	private final Audio63650 audio;
	
	/**
	 * Creates a new ToastErrorTask instance.
	 * @param audio Parent audio instance.
	 */
	ToastErrorTask(final Audio63650 audio)
	{
		this.audio = audio;
	}

	/**
	 * @see Runnable#run()
	 */
    @Override
    public void run()
    {    	
    	// The failure is only reported as a long toast. No info dialog opens and showingTrackInfo
    	// is left as it is.
    	audio.removeDialog(3);	
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();  
    }
}
