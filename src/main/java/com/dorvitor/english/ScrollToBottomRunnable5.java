/*
 * When run, scrolls the given view to x 0 and the saved trackInfoScrollY offset, using the
 * activity's value at run time.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToBottomRunnable5 implements Runnable 
{
	final ScrollView view;
	final Audio63477 audio;
	
	ScrollToBottomRunnable5(Audio63477 aA, ScrollView sv)
	{
		audio = aA;
		view = sv;
	}
	
	@Override
	public final void run()
	{
		view.scrollTo(0, audio.trackInfoScrollY);
	}
		
}
