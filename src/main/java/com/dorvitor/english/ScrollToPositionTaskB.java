/*
 * Moves the ScrollView to x 0 and y trackInfoScrollY of the activity. The offset is taken at run
 * time, so later changes before posting still apply.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

// Restores the saved scroll position of the ScrollView.
final class ScrollToPositionTaskB implements Runnable {

    final Audio63499 activity;

    final ScrollView scrollView;

    ScrollToPositionTaskB(final Audio63499 activity, final ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
