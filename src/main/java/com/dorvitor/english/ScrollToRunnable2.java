/*
 * Scrolls the track-info view to x 0 and the saved trackInfoScrollY; the offset is read when run
 * executes, not when the runnable is built.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToRunnable2
	implements Runnable
{
	final ScrollView scrollView;
	final Audio63489 activity;

	ScrollToRunnable2(Audio63489 paramAudio, ScrollView paramScrollView)
	{
		activity = paramAudio;
		scrollView = paramScrollView;
	}

	@Override
	public final void run()
	{
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
