/*
 * Scrolls the given ScrollView to x 0 and the activity's trackInfoScrollY, which is read when run
 * executes, not when the task is made.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

// Restores the saved scroll position of the ScrollView.
final class ScrollToPositionTask implements Runnable {

    final Audio63498 activity;

    final ScrollView scrollView;

    ScrollToPositionTask(final Audio63498 activity, final ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
