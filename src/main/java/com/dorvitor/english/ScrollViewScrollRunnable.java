package com.dorvitor.english;

import android.widget.ScrollView;

/**
 * Class used to scroll a ScrollView.
 *
 */

final class ScrollViewScrollRunnable implements Runnable {

    final Audio63501 activity; // Hold reference to parent activity

    final ScrollView scrollView; // ScrollView to be scrolled

    ScrollViewScrollRunnable(Audio63501 ma, ScrollView sv) {
        activity = ma;
        scrollView = sv;
    }

    /**
     * Reads trackInfoScrollY when run, not when constructed, so the latest stored offset is used.
     * The x offset is always 0.
     */
    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }

}
