package com.dorvitor.english;

import android.widget.ScrollView;

/**
 * Runnable for restoring scroll position in Audio63676.
 * Captures activity reference and scrollView.
 */
final class ScrollPositionRunnable implements Runnable {
    final Audio63676 activity;
    final ScrollView scrollView;
    
    ScrollPositionRunnable(Audio63676 act, ScrollView scroll) {
        activity = act;
        scrollView = scroll;
    }
    
    @Override
    public final void run() {
        // Only the vertical offset is restored, and x is always 0. trackInfoScrollY is read when
        // run, not when constructed.
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
