/*
 * Scrolls the given ScrollView to x 0 and y trackInfoScrollY, reading that field at run time
 * rather than when the runnable is built.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToPositionRunnable14 implements Runnable {

    final Audio63458 activity;

    final ScrollView scrollView;

    ScrollToPositionRunnable14(Audio63458 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
