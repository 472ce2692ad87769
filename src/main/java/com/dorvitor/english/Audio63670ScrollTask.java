/*
 * Scrolls the given scroll view to the owner's saved vertical offset trackInfoScrollY, with the
 * horizontal offset fixed at zero.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class Audio63670ScrollTask implements Runnable
{
	final Audio63670 owner;
	final ScrollView scrollView;
	
	Audio63670ScrollTask(Audio63670 owner, ScrollView scrollView)
	{
		this.owner = owner;
		this.scrollView = scrollView;
	}
	
	public final void run()
	{
		scrollView.scrollTo(0, owner.trackInfoScrollY);
	}
}
