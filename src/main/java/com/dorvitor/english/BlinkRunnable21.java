package com.dorvitor.english;

import android.view.View;

/**
 * Each run flips the current-time view between shown and hidden, so repeated posts make it blink.
 */
final class BlinkRunnable21 implements Runnable
{ 
	final Audio63465 audio;
	
	BlinkRunnable21(final Audio63465 a) {
		this.audio = a;
	}		
	
	@Override
	public final void run() 
	{
	
		  if (audio.currentTimeView != null) 
		  {			  
			  if (audio.blinkHidden) { audio.currentTimeView.setVisibility(View.VISIBLE); }
			  else { audio.currentTimeView.setVisibility(View.INVISIBLE); }
				  
			  // Flips blinkHidden on every run, so a view shown now is hidden next time.
			  audio.blinkHidden = !audio.blinkHidden;
		  } 	
	}
}
