/*
 * Moves the given ScrollView to x 0 and the activity's trackInfoScrollY, reading the offset when
 * the task runs rather than when it is built.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToOffsetTask2 implements Runnable {

    final Audio63660 activity;

    final ScrollView scrollView;

    ScrollToOffsetTask2(final Audio63660 audio,
        final ScrollView sv) {
        super();
        this.activity = audio;
        this.scrollView = sv;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }

}
