/*
 * Restores the Audio63678 screen's saved trackInfoScrollY on the given ScrollView and keeps x at
 * 0; the offset is read at run time.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToPositionLegacy implements Runnable {
    final Audio63678 audio;
    final ScrollView scrollView;

    ScrollToPositionLegacy(Audio63678 audio63678, ScrollView scrollView) {
        this.audio = audio63678;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.audio.trackInfoScrollY);
    }
}
