/*
 * When run, scrolls the given view to x 0 and the saved trackInfoScrollY offset, using the
 * activity's value at run time.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToBottomRunnableAlt2 implements Runnable 
{
	final ScrollView view;
	final Audio63478 audio;
	
	ScrollToBottomRunnableAlt2(Audio63478 aA, ScrollView sv)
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
