package com.dorvitor.english;

import android.widget.ScrollView;

final class LegacyAudioScrollRunnable implements Runnable
{
	LegacyAudioScrollRunnable(AudioPlayerActivity activity, 
		ScrollView scrollView)
	{
		this.activity = activity;
		this.scrollView = scrollView;
	}
	
	/**
	 * Restores the saved vertical offset. The horizontal position is always set to 0.
	 */
	@Override
	public void run()
	{
		scrollView.scrollTo(0, activity.scrollY);
	}
	
	final AudioPlayerActivity activity;
	final ScrollView scrollView;
}
