package com.dorvitor.english;

import android.view.View;

final class BlinkIndicatorTask7 implements Runnable
{
	final Audio63681 audio;
	
	BlinkIndicatorTask7(Audio63681 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		if (audio.timeCurrent != null)
		{
			// blinkHidden serves as the blink phase. Each run shows or hides the time and then flips
			// it, and the task never reschedules itself.
			if (audio.blinkHidden)
			{
				audio.timeCurrent.setVisibility(View.VISIBLE);
			}
			else
			{
				audio.timeCurrent.setVisibility(View.INVISIBLE);
			}
			audio.blinkHidden = !audio.blinkHidden;
		}
	}
}
