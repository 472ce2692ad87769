/*
 * Scrolls the given ScrollView to the activity's trackInfoScrollY with x at 0, reading the value
 * when run, not when built.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToPositionTask9 implements Runnable {
    final Audio63673 activity;
    final ScrollView scrollView;
    ScrollToPositionTask9(Audio63673 host, ScrollView view) { activity = host; scrollView = view; }
        
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
