/*
 * Scrolls the given ScrollView to the vertical offset held in the activity's trackInfoScrollY,
 * with the horizontal offset fixed at 0.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToPositionRunnable4 implements Runnable {
    final Audio63628 activity;
    final ScrollView scrollView;

    ScrollToPositionRunnable4(Audio63628 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    public final void run() {
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }
}
