/*
 * Scrolls the given view back to the saved vertical offset trackInfoScrollY, at horizontal
 * position 0.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToPositionRunnable8 implements Runnable
{
	final Audio63653 activity;
	final ScrollView scrollView;
	
	ScrollToPositionRunnable8(Audio63653 activity, ScrollView scrollView)
	{
		this.activity = activity;
		this.scrollView = scrollView;
	}
	
	@Override
	public final void run()
	{
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
