package com.dorvitor.english;

import android.view.View;

/**
 * "Blinks" an indicator for buffering/loading display.
 */
final class BlinkTask implements Runnable
{
	/** Parent audio instance. */
    private final Audio63651 audio;
	
	/**
	 * Creates a new BlinkTask instance.
	 * @param audio Parent audio instance.
	 */
	BlinkTask(final Audio63651 audio)
	{
		this.audio = audio;
	}	
	
	/**
	 * @see Runnable#run()
	 */
	@Override
	public void run()
	{
		if (audio.currentTimeView != null)
		{
			if (audio.playerDestroyed)
			audio.currentTimeView.setVisibility(View.VISIBLE);
			else
			audio.currentTimeView.setVisibility(View.INVISIBLE);
		
			// The loading flag flips on every run, so repeated posts alternate the time view
			// between visible and invisible.
			audio.playerDestroyed = audio.playerDestroyed ? false : true;
		}
	}
}
