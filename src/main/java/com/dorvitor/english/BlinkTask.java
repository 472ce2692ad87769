package com.dorvitor.english;

import android.view.View;

/**
 * "Blinks" the current time while playback is paused.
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
			if (audio.blinkHidden)
			audio.currentTimeView.setVisibility(View.VISIBLE);
			else
			audio.currentTimeView.setVisibility(View.INVISIBLE);
		
			// blinkHidden flips on every run, so repeated posts alternate the time view
			// between visible and invisible.
			audio.blinkHidden = audio.blinkHidden ? false : true;
		}
	}
}
