/*
 * Scrolls the given view to x = 0 and the screen's trackInfoScrollY, reading that value when run
 * rather than when created.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToPositionRunnable implements Runnable {
    private final Audio63500 audio;
    private final ScrollView scrollView;

    ScrollToPositionRunnable(Audio63500 audio, ScrollView view) {
        this.audio = audio;
        this.scrollView = view;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, audio.trackInfoScrollY);
    }
}
