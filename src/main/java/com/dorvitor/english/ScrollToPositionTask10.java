/*
 * When run, scrolls the track info ScrollView to the saved vertical offset mTrackInfoScrollY,
 * keeping the horizontal position at 0.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToPositionTask10 implements Runnable
{
	final Audio63680 audio;
	final ScrollView scrollView;
	
	ScrollToPositionTask10(Audio63680 audio, ScrollView scrollView)
	{
		this.audio = audio;
		this.scrollView = scrollView;
	}
	
	@Override
	public final void run()
	{
		scrollView.scrollTo(0, audio.mTrackInfoScrollY);
	}
}
