/*
 * Scrolls the given view to Audio63491's saved trackInfoScrollY offset, with the horizontal
 * position kept at zero.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToRunnable3 implements Runnable
{
	final Audio63491 activity;
	final ScrollView scrollView;

	ScrollToRunnable3(Audio63491 a_, ScrollView sv)
	{
		super();
		activity = a_;
		scrollView = sv;
	}

	@Override
	public final void run()
	{
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
