/*
 * Each run scrolls the given ScrollView vertically to the stored trackInfoScrollY offset, with the
 * horizontal position fixed at 0.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToPositionRunnable18 implements Runnable {

    final Audio63484 audio;

    final ScrollView view;

    ScrollToPositionRunnable18(Audio63484 audio, ScrollView view) {
        this.audio = audio;
        this.view = view;
    }

    @Override
    public void run() {
        view.scrollTo(0, audio.trackInfoScrollY);
    }
}
