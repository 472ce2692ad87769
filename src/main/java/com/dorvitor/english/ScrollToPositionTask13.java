/*
 * When run, scrolls the given ScrollView to Audio63487's saved trackInfoScrollY, always at x 0.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToPositionTask13 implements Runnable {
    final Audio63487 activity;
    final ScrollView scrollView;

    ScrollToPositionTask13(Audio63487 audio63487, ScrollView scrollview) {
        super();
        activity = audio63487;
        scrollView = scrollview;
    }

    @Override
  public final void run() {
        // The field is read when the task runs, not when it is constructed.
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
