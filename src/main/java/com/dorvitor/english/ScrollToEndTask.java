package com.dorvitor.english;

import android.widget.ScrollView;

/**
 * Task that scrolls the track info view to the saved position. 
 */
final class ScrollToEndTask implements Runnable
{
	/** Parent audio instance. */
	private final Audio63650 audio;
	
	/** Scroll view to scroll. */
	private final ScrollView view;
	
	/**
	 * Constructor.
	 * @param audio Parent audio instance.
	 * @param view Scroll view to scroll.
	 */
	ScrollToEndTask(final Audio63650 audio, final ScrollView view)
	{
		this.audio = audio;
		this.view = view;
	}
	
	/**
	 * @see Runnable#run()
	 */
	@Override
	public void run()
	{
		// Restores the saved vertical offset. The horizontal position is always reset to 0.
		view.scrollTo(0, audio.trackInfoScrollY);
	}
}
