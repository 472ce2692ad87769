/*
 * Moves the given ScrollView to x 0 and the activity's trackInfoScrollY, reading the offset when
 * the task runs rather than when it is built.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToOffsetTaskB implements Runnable {

    final Audio63661 activity;

    final ScrollView scrollView;

    ScrollToOffsetTaskB(final Audio63661 audio63661,
        final ScrollView sv) {
        super();
        this.activity = audio63661;
        this.scrollView = sv;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }

}
