package com.dorvitor.english;

import android.view.View;

final class BlinkRunnable25 implements Runnable 
{
	final Audio63478 audio;
	
	BlinkRunnable25(Audio63478 aA)
	{
		audio = aA;
	}
	
	// Toggles the visibility of the current time view on each run.
	@Override
	public final void run()
	{
		if(audio.currentTimeView != null)
		{
			// Visibility is set from the flag before the flag flips, so successive runs alternate
			// between visible and invisible.
			if(audio.blinkHidden)
				audio.currentTimeView.setVisibility(View.VISIBLE);
			else
				audio.currentTimeView.setVisibility(View.INVISIBLE);
			audio.blinkHidden = !audio.blinkHidden;
		}
	}
		
}
