package com.dorvitor.english;

import android.view.View;

final class BlinkRunnable15 implements Runnable
{
	final Audio63666 activity;

	BlinkRunnable15(Audio63666 activity)
	{
		this.activity = activity;
	}

	/**
	 * Each run shows or hides the label and flips blinkHidden. It never re-posts itself, so
	 * blinking needs repeated posting.
	 */
	public final void run()
	{
		if (activity.currentTimeView != null)
		{
			if (activity.blinkHidden)
			{
				activity.currentTimeView.setVisibility(View.VISIBLE);
			}
			else
			{
				activity.currentTimeView.setVisibility(View.INVISIBLE);
			}
	
			activity.blinkHidden = !activity.blinkHidden;
		}
	}
}
