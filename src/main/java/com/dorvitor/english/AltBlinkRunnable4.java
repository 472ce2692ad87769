/*
 * Toggles the current-time view of Audio63492 between visible and invisible on each run, so
 * posting it repeatedly makes the time blink.
 */
package com.dorvitor.english;

import android.view.View;

final class AltBlinkRunnable4 implements Runnable
{
	final Audio63492 activity;

	AltBlinkRunnable4(Audio63492 a_)
	{
		super();
		activity = a_;
	}

	@Override
	public final void run()
	{
		// A null view skips the toggle and leaves blinkHidden as it was.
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
