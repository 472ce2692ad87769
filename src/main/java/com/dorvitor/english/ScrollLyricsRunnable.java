/*
 * Scrolls the ScrollView vertically to the activity's saved trackInfoScrollY, with horizontal
 * offset 0.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollLyricsRunnable implements Runnable {
	private final ScrollView scrollView; private final Audio63466 activity;
	ScrollLyricsRunnable(Audio63466 activity, ScrollView sv) { this.activity=activity; this.scrollView=sv; }

	public final void run() { scrollView.scrollTo(0,activity.trackInfoScrollY); }
}
