/*
 * Scrolls the given ScrollView to Audio63488's trackInfoScrollY, which the track-info callbacks
 * reset to 0 before showing dialog 2.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToPositionTaskAlt6 implements Runnable {

    ScrollToPositionTaskAlt6(Audio63488 audio63488, ScrollView scrollview) {
        super();
        activity = audio63488;
        scrollView = scrollview;
    }

    @Override
  public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }

    final Audio63488 activity;
    final ScrollView scrollView;
}
