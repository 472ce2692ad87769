/*
 * Toggles Audio63491's current-time view between visible and invisible on each run, so posting it
 * repeatedly makes the time blink.
 */
package com.dorvitor.english;

import android.view.View;

final class BlinkRunnable30 implements Runnable
{
	final Audio63491 activity;

	BlinkRunnable30(Audio63491 a_)
	{
		super();
		activity = a_;
	}

	@Override
	public final void run()
	{
		if(activity.timeCurrentView != null)
		{
			if(activity.blinkHidden)
				activity.timeCurrentView.setVisibility(View.VISIBLE);
			else
				activity.timeCurrentView.setVisibility(View.INVISIBLE);
			activity.blinkHidden = !activity.blinkHidden;
		}
	}
}
