/*
 * Scrolls the given ScrollView to x 0 and the screen's trackInfoScrollY, which is read when the
 * task runs rather than when it is built.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToPosition implements Runnable {
    final Audio63677 audio;
    final ScrollView scrollView;

    ScrollToPosition(Audio63677 audio63677, ScrollView scrollView) {
        this.audio = audio63677;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.audio.trackInfoScrollY);
    }
}
