/*
 * Toggles the owner's current-time view between visible and invisible on each run and flips
 * blinkHidden to match. It does nothing while that view is null.
 */
package com.dorvitor.english;

import android.view.View;

final class Audio63671BlinkTask implements Runnable
{
	final Audio63671 owner;
	
	Audio63671BlinkTask(Audio63671 owner)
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
