/*
 * Applies the vertical offset saved in Audio63665's trackInfoScrollY to the given ScrollView, with
 * the horizontal offset fixed at 0.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToPositionRunnable22 implements Runnable {

    final Audio63665 audio;
    final ScrollView scrollView;

    ScrollToPositionRunnable22(final Audio63665 audio, final ScrollView scrollView) {
        this.audio = audio;
        this.scrollView = scrollView;
    }

    public final void run() {
        scrollView.scrollTo(0, audio.trackInfoScrollY);
    }
}
