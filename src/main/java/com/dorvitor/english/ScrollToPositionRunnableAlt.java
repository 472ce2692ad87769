/*
 * Restores the vertical scroll of a ScrollView to Audio63627's trackInfoScrollY as read at run
 * time, keeping the horizontal position at 0.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToPositionRunnableAlt implements Runnable {
    final ScrollView scrollView;
    final Audio63627 activity;

    ScrollToPositionRunnableAlt(Audio63627 audio63627, ScrollView scrollView) {
        this.activity = audio63627;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }
}
