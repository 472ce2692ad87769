/*
 * Scrolls the given ScrollView to Audio63626's saved trackInfoScrollY, read when the runnable runs
 * rather than when it is created; x stays 0.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToPositionRunnable3 implements Runnable {
    final ScrollView scrollView;
    final Audio63626 activity;

    ScrollToPositionRunnable3(Audio63626 audio63626, ScrollView scrollView) {
        this.activity = audio63626;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }
}
