/*
 * Scrolls the given ScrollView vertically to the activity's trackInfoScrollY, with x fixed at 0.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToPositionRunnable17 implements Runnable {
	final Audio63479 activity;
	final ScrollView scrollView;
	
	ScrollToPositionRunnable17(Audio63479 audio, ScrollView view) {
		activity = audio;
		scrollView = view;
	}
	
	@Override
	public final void run() {
		scrollView.scrollTo(0, activity.trackInfoScrollY);			
	}
}
