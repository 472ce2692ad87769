/*
 * Restores the ScrollView to the activity's saved trackInfoScrollY offset, with horizontal offset
 * 0.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollTextRunnable implements Runnable {
	private final ScrollView scrollView; private final Audio63467 activity;
	ScrollTextRunnable(Audio63467 activity, ScrollView sv) { this.activity=activity; this.scrollView=sv; }
	public final void run() { scrollView.scrollTo(0, this.activity.trackInfoScrollY); }
}
