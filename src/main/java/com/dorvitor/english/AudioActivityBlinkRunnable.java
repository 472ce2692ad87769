package com.dorvitor.english;

import android.view.View;

final class AudioActivityBlinkRunnable implements Runnable
{
	
	AudioActivityBlinkRunnable(final Audio63637 activity)
	{
		this.activity = activity;
	}
	
	/**
	 * Each run flips the time view between visible and invisible; blinkHidden true means the next
	 * run shows it. Does nothing without a view.
	 */
	@Override
	public void run()
	{
		if (activity.currentTimeView != null)
		{
			if (activity.blinkHidden)
				activity.currentTimeView.setVisibility(View.VISIBLE);
			else
				activity.currentTimeView.setVisibility(View.INVISIBLE);
			
			activity.blinkHidden = !activity.blinkHidden;
		}
	}
	
	final Audio63637 activity;
}
