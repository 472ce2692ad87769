/*
 * Scrolls the given ScrollView to x 0 and the activity's trackInfoScrollY, read at the moment
 * run() executes, not at construction.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

/** Scrolls the TrackInfo ScrollView to the correct position. */
final class ScrollToPositionTask11 implements Runnable {

    final Audio63462 activity;
    final ScrollView scrollView;

    ScrollToPositionTask11(Audio63462 activity,
        ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    public void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
