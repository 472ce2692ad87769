package com.dorvitor.english;

import android.widget.ScrollView;

/** Scrolls the given {@link ScrollView} to the saved scroll position. */
final class ScrollToEndRunnableV2 implements Runnable {
    final Audio63658 activity;
    final ScrollView scrollView;

    ScrollToEndRunnableV2(Audio63658 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        // Only Y is restored and X is always 0. The offset is read when this runs, not when it is
        // constructed.
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
