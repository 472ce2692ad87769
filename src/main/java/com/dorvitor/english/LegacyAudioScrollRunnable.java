/*
 * Scrolls the given ScrollView vertically to the activity's saved scrollY and horizontally to zero
 * each time it runs.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class LegacyAudioScrollRunnable implements Runnable
{
	LegacyAudioScrollRunnable(Audio63636 activity, 
		ScrollView scrollView)
	{
		this.activity = activity;
		this.scrollView = scrollView;
	}
	
	@Override
	public void run()
	{
		scrollView.scrollTo(0, activity.scrollY);
	}
	
	final Audio63636 activity;
	final ScrollView scrollView;
}
