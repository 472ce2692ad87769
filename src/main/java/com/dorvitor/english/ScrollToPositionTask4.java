/*
 * Scrolls the given ScrollView to x 0 and the trackInfoScrollY offset, read when the task runs
 * rather than when it is built.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToPositionTask4 implements Runnable {

    final Audio63625 audio;
    final ScrollView scrollView;

    ScrollToPositionTask4(Audio63625 audioObj, ScrollView scrollView2) {
        this.audio = audioObj;
        this.scrollView = scrollView2;
    }

    public void run() {
        scrollView.scrollTo(0, audio.trackInfoScrollY);
    }
}
