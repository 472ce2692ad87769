/*
 * Scrolls the given view to trackInfoScrollY with x fixed at 0; the offset is read when the
 * runnable runs, not when it is built.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollRunnable implements Runnable {
    final Audio63635 activity;
    final ScrollView scrollView;

    ScrollRunnable(Audio63635 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        // Restore the saved scroll position
        scrollView.scrollTo(0,activity.trackInfoScrollY);
    }
}
