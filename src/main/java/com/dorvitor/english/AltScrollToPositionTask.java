/*
 * Scrolls the given ScrollView to x 0 and the activity's trackInfoScrollY, read when run()
 * executes rather than when the task is built.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

/** Scrolls the TrackInfo ScrollView to the correct position. */
final class AltScrollToPositionTask implements Runnable {

    final Audio63464 activity;
    final ScrollView scrollView;

    AltScrollToPositionTask(Audio63464 activity,
        ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    public void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
