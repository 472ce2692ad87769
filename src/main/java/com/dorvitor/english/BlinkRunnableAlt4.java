package com.dorvitor.english;

import android.view.View;

/**
 * Each run flips the current-time view between shown and hidden, so repeated posts make it blink.
 */
final class BlinkRunnableAlt4 implements Runnable
{ 
	final Audio63466 audio;
	
	BlinkRunnableAlt4(final Audio63466 a) {
		this.audio = a;
	}		
	
	@Override
	public final void run() 
	{
		  if (audio.currentTimeView != null) {
			  
			  if (audio.blinkHidden) {				  
				  audio.currentTimeView.setVisibility(View.VISIBLE);				  
			  } else {
				  audio.currentTimeView.setVisibility(View.INVISIBLE);
			  }
			  
			  // Flips blinkHidden on every run, so the next run does the opposite.
			  audio.blinkHidden = !audio.blinkHidden;
		  } 	
	}
}
