/*
 * When run, scrolls the given ScrollView back to the saved trackInfoScrollY offset, with the
 * horizontal position fixed at 0.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToPositionTaskAlt4 implements Runnable
{
	final Audio63681 audio;
	final ScrollView scrollView;
	
	ScrollToPositionTaskAlt4(Audio63681 audio, ScrollView scrollView)
	{
		this.audio = audio;
		this.scrollView = scrollView;
	}
	
	@Override
	public final void run()
	{
		scrollView.scrollTo(0, audio.trackInfoScrollY);
	}
}
