/*
 * Scrolls the given view to the saved trackInfoScrollY with x fixed at 0; a saved value of 0 means
 * the top.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollRestoreRunnable implements Runnable {

    ScrollRestoreRunnable(Audio63669 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }

    final Audio63669 activity;
    final ScrollView scrollView;
}
