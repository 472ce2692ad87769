/*
 * Each run flips timeCurrentView between VISIBLE and INVISIBLE and inverts blinkHidden, so
 * repeated posts make it blink. Nothing changes while the view is null.
 */
package com.dorvitor.english;

final class AltVisibilityToggler implements Runnable
{
	final Audio63654 activity;
	
	AltVisibilityToggler(Audio63654 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		if(activity.timeCurrentView != null)
		{
			if(activity.blinkHidden)
				activity.timeCurrentView.setVisibility(android.view.View.VISIBLE);
			else
				activity.timeCurrentView.setVisibility(android.view.View.INVISIBLE);
			activity.blinkHidden = !activity.blinkHidden;
		}
	}
}
