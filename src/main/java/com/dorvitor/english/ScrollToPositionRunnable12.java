/*
 * Scrolls the given view to x 0 and to the activity's saved trackInfoScrollY, which restores the
 * vertical position of the track info text.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToPositionRunnable12 implements Runnable
{
	final Audio63679 playerActivity;
	final ScrollView scrollView;

	ScrollToPositionRunnable12(Audio63679 playerActivity, ScrollView scrollView)
		{
		super();
		this.playerActivity = playerActivity;
		this.scrollView = scrollView;
		}

	@Override
	public void run()
		{
		this.scrollView.scrollTo(0, this.playerActivity.trackInfoScrollY);
		}
	}
