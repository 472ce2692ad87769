/*
 * Toggles the owner's current-time view between visible and invisible on each run and flips
 * blinkHidden to match. It does nothing while that view is null.
 */
package com.dorvitor.english;

import android.view.View;

final class Audio63670BlinkTask implements Runnable
{
	final Audio63670 owner;
	
	Audio63670BlinkTask(Audio63670 owner)
	{
		this.owner = owner;
	}
	
	public final void run() 
	{

		if (owner.timeCurrentView != null)
		{
			if (owner.blinkHidden)
			{
				owner.timeCurrentView.setVisibility(View.VISIBLE);
			}
			else
			{
				owner.timeCurrentView.setVisibility(View.INVISIBLE);
			}
			owner.blinkHidden = !owner.blinkHidden;
		}
	}
}
