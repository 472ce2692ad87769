package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollViewOffsetRunnable implements Runnable {

    final Audio63502 activity; // Holds reference to enclosing Activity

    final ScrollView scrollView; // ScrollView to be scrolled

    ScrollViewOffsetRunnable(Audio63502 ma, ScrollView sv) {
        activity = ma;
        scrollView = sv;
    }

    /**
     * Reads trackInfoScrollY at run time, so the latest stored offset is used. The x offset is
     * always 0.
     */
    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }

}
