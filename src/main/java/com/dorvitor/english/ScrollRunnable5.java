/*
 * Scrolls the given view to horizontal 0 and to the vertical offset audio.trackInfoScrollY, read
 * when run rather than when built.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollRunnable5 implements Runnable
{	
	final Audio63465 audio;
	final ScrollView scrollView;
	
	ScrollRunnable5(final Audio63465 audio, final ScrollView scrollView) {

		this.audio = audio;
		this.scrollView = scrollView;
	}		
	
	@Override
	public final void run() 
	{
		scrollView.scrollTo(0, audio.trackInfoScrollY);
	}
}
