/*
 * Scrolls the ScrollView to trackInfoScrollY with x fixed at 0; the offset is read from the
 * activity at run time.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToPositionTaskAlt3 implements Runnable {
    final Audio63675 activity;
    final ScrollView scrollView;
    ScrollToPositionTaskAlt3(Audio63675 host, ScrollView view) { activity = host; scrollView = view; }
        
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
