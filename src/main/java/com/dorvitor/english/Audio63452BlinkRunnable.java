package com.dorvitor.english;

import android.view.View;

final class Audio63452BlinkRunnable implements Runnable
{
	final Audio63452 activity;

	Audio63452BlinkRunnable(Audio63452 activity)
	{
		this.activity = activity;
	}
	
	/**
	 * Each run shows or hides the label and flips blinkHidden. It never re-posts itself.
	 */
	public final void run()
	{
		if (activity.timeCurrentView != null)
		{
			if (activity.blinkHidden)
			{
				activity.timeCurrentView.setVisibility(View.VISIBLE);
			}
			else
			{
				activity.timeCurrentView.setVisibility(View.INVISIBLE);
			}
		
			activity.blinkHidden = !activity.blinkHidden;
		}
	}
}
