/*
 * When run, scrolls the given ScrollView to the activity's saved trackInfoScrollY, with the
 * horizontal offset held at zero.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class AudioActivityScrollRunnable implements Runnable
{
	AudioActivityScrollRunnable(Audio63637 activity, 
		ScrollView scrollView)
	{
		this.activity = activity;
		this.scrollView = scrollView;
	}
	
	@Override
	public void run()
	{
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
	
	final Audio63637 activity;
	final ScrollView scrollView;
}
