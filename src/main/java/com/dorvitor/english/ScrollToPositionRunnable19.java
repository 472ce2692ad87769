package com.dorvitor.english;

import android.widget.ScrollView;

/**
 * Runnable to scroll track info dialog to remembered position.
 * 
 * Scrolls scrollView to (0, trackInfoScrollY).
 */
final class ScrollToPositionRunnable19 implements Runnable {

    final Audio63495 activity;
    final ScrollView view;

    ScrollToPositionRunnable19(Audio63495 activity, ScrollView view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final void run() {
        // x is fixed at 0. trackInfoScrollY is read when this runs, not when it is built.
        this.view.scrollTo(0, this.activity.trackInfoScrollY);
    }
}
