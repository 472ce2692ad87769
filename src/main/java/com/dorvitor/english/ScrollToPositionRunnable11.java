/*
 * Scrolls the given view to the activity's stored infoScrollY offset, keeping x at 0, each time it
 * runs.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToPositionRunnable11 implements Runnable
{
	final Audio63666 activity;
	final ScrollView scrollView;

	ScrollToPositionRunnable11(Audio63666 activity, ScrollView scrollView)
	{
		this.activity = activity;
		this.scrollView = scrollView;
	}

	public final void run()
	{
		scrollView.scrollTo(0, activity.infoScrollY);
	}
}
